/*
 * Unit-checks the pure Brain wellness rules and the local task-draft store under Robolectric. It
 * covers how the three safety answers pick a reminder kind, the bounds on manual pulse and
 * exercise counts, and the acceleration magnitude. It also checks how BrainTaskStore caps, orders
 * and deduplicates its saved entries.
 */
package com.quadelia.world.brain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrainRulesTest {
    @Test
    fun reminderBranchesInOrder() {
        // The three answers are positional, and only the reminder kind is kept, so each assertion
        // below reads as one row of the decision table.
        fun kind(e: String, w: String, x: String) = WellnessRules.reminder(WellnessRules.Answers(e, w, x)).kind
        // An empty third answer gives "incomplete" even though the first answer is "yes", so
        // completeness is checked ahead of the emergency branch.
        assertEquals("incomplete", kind("yes", "yes", ""))
        assertEquals("emergency", kind("unsure", "yes", "yes"))
        assertEquals("pause", kind("no", "no", "unsure"))
        assertEquals("general", kind("no", "no", "no"))
        val yes = WellnessRules.reminder(WellnessRules.Answers("yes", "no", "no")).message
        val unsure = WellnessRules.reminder(WellnessRules.Answers("unsure", "no", "no")).message
        // Both answer sets make the same kind of choice in the first slot, but only "yes" puts 120
        // in the message text.
        assertTrue(yes.contains("120") && !unsure.contains("120"))
    }

    @Test
    fun pulseNeedsTenSecondsAndABeat() {
        assertNull(WellnessRules.manualPulse(12, 9_999))
        assertNull(WellnessRules.manualPulse(0, 20_000))
        // Worked number: 13 beats over 10 549 ms is 13 × 60 / 10.549 ≈ 73.9, expected as 74 per
        // minute, with the duration shown as 10.5 seconds.
        assertEquals(WellnessRules.PulseResult(13, 10.5, 74), WellnessRules.manualPulse(13, 10_549))
        // Counts are clamped at both ends: 999 plus one stays 999, and 0 minus one stays 0.
        assertEquals(999, WellnessRules.nextExerciseCount(999, 1))
        assertEquals(0, WellnessRules.nextExerciseCount(0, -1))
        assertNull(WellnessRules.motionMagnitude(Float.NaN, 0f, 0f))
        // 3² + 4² + 12² = 169, so the magnitude is exactly 13; a NaN component gives null instead.
        assertEquals(13.0, WellnessRules.motionMagnitude(3f, 4f, 12f)!!, 1e-9)
    }

    @Test
    fun storeKeepsTwentyNewestWithoutDuplicates() {
        // Twenty-one saves overflow the cap of 20, so r1, the oldest, is dropped.
        val store = BrainTaskStore(RuntimeEnvironment.getApplication())
        (1..21).forEach { store.save("r$it") }
        val again = store.save("r5")
        assertEquals(20, again.size)
        // Saving r5 again moves it to the front rather than adding a copy, so the size stays 20
        // and r21 follows it.
        assertEquals(listOf("r5", "r21", "r20"), again.take(3))
        assertEquals(again, store.all())
        assertTrue("r1" !in again && again.count { it == "r5" } == 1)
        store.clear()
        assertEquals(emptyList<String>(), store.all())
    }
}
