/*
 * Tests the two on-device operation stores directly: the draft store's newest-first ordering, its
 * cap and its check toggles, and the watch-later store's order, id checks and persistence. Each
 * test builds a second store on the same application context, so anything the new instance returns
 * must have been written by the first.
 */
package com.quadelia.world.operations

import com.quadelia.world.contracts.OperationDraftFactory
import com.quadelia.world.contracts.OperationDraftPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OperationStoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun draftsNewestFirstCappedAndChecksToggle() {
        val policy = OperationDraftPolicy("quadelia-operation-draft/v1", "local-draft", "device-only", 30, listOf("inquiry"), "")
        val store = OperationDraftStore(context, 30)
        (1..31).forEach { store.save(OperationDraftFactory.create(policy, "inquiry", "s$it", "t$it", note = "n", draftId = "d$it")) }
        // Saving an existing draftId again replaces that draft and moves it to the front instead
        // of adding an entry, so the size stays 30.
        val again = store.save(OperationDraftFactory.create(policy, "inquiry", "s5", "edited", note = "n", draftId = "d5"))
        assertEquals(30, again.size)
        assertEquals(listOf("d5", "d31", "d30"), again.take(3).map { it.draftId })
        assertEquals("edited", again.first().title)
        assertEquals(again, OperationDraftStore(context).all())
        assertEquals(29, store.delete("d31").size)
        // Toggling the same check id twice adds it and then removes it, and each call returns the
        // whole set.
        assertEquals(setOf("f1:check-1"), store.toggleCheck("f1:check-1"))
        assertEquals(emptySet<String>(), store.toggleCheck("f1:check-1"))
    }

    @Test
    fun watchLaterKeepsItsOrderAcrossRestart() {
        val ids = listOf("zeta", "alpha", "mid", "beta")
        val store = WatchLaterStore(context, ids.toSet())
        ids.forEach { store.toggle(it) }
        store.remove("mid")
        assertThrows(IllegalArgumentException::class.java) { store.toggle("unknown") }
        // The reopened store gets a narrower allowed set, and mid was already removed. The three
        // kept ids come back in the order they were first toggled, numbered from 1.
        val reopened = WatchLaterStore(context, setOf("zeta", "beta", "alpha"))
        assertEquals(listOf("zeta", "alpha", "beta"), reopened.ids.toList())
        assertEquals(mapOf("zeta" to 1, "alpha" to 2, "beta" to 3), reopened.orderById)
        assertEquals(3, reopened.count)
        reopened.clear()
        assertEquals(0, WatchLaterStore(context, ids.toSet()).count)
    }
}
