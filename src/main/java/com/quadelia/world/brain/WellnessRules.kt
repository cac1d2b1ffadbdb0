/*
 * Pure rules behind the wellness panels: picking a safety reminder from three answers, turning a
 * manual beat count into a rate, computing motion magnitude and clamping exercise counts.
 */
package com.quadelia.world.brain

import kotlin.math.hypot
import kotlin.math.roundToInt

object WellnessRules {
    data class Answers(
        val emergency: String = "",
        val worse: String = "",
        val exercise: String = "",
    )

    data class Reminder(val kind: String, val title: String, val message: String)
    data class PulseResult(val beats: Int, val seconds: Double, val bpm: Int)

    /**
     * Branches are checked top down, so the first match wins: any empty answer, then emergency not
     * "no", then worse or exercise not "no"; for example ("no", "unsure", "no") gives "pause".
     */
    fun reminder(answers: Answers): Reminder = when {
        listOf(answers.emergency, answers.worse, answers.exercise).any(String::isEmpty) -> Reminder(
            "incomplete",
            "还有问题未回答",
            "请完成三个选择。这里只生成一般安全提醒，不会分析病名、处方或药材治疗方案。",
        )
        /**
         * Only "yes" gets the reported-symptom text, and any other non-"no" value gets the
         * uncertain text.
         */
        answers.emergency != "no" -> Reminder(
            "emergency",
            "停止记录和锻炼，优先求助",
            if (answers.emergency == "yes") {
                "你报告了可能的紧急症状。请立即停止锻炼；若症状正在发生或很严重，请让身边人协助并联系急救服务。在中国大陆请拨打120，其他地区请联系当地急救服务。不要等待本应用分析，也不要自行驾车。"
            } else {
                "你不能确定是否有紧急症状。若当前不适明显或正在加重，请停止锻炼并立即请身边人协助、联系急救服务；不要等待本应用判断。"
            },
        )
        answers.worse != "no" || answers.exercise != "no" -> Reminder(
            "pause",
            "先暂停，不继续加量",
            "你报告了新发、加重、运动中不适或不确定情况。请暂停锻炼，告知家人或照护者，并通过正规医疗机构获得建议。不要根据本应用自行诊断、加减药物或使用药材治疗。",
        )
        else -> Reminder(
            "general",
            "仅作一般安全提醒",
            "你没有报告上述警示，但这不能排除疾病，也不是健康证明。活动时量力而行，不追求速度或次数；若之后出现不适，请立即停止。持续或反复不适请到正规医疗机构就诊。",
        )
    }

    fun manualPulse(beats: Int, elapsedMs: Long): PulseResult? {
        // No beats or under 10 s gives null; for example, 20 beats over 15,000 ms gives 15.0
        // seconds and 80 bpm.
        if (beats < 1 || elapsedMs < 10_000) return null
        return PulseResult(
            beats = beats,
            seconds = (elapsedMs / 100.0).roundToInt() / 10.0,
            bpm = (beats * 60_000.0 / elapsedMs).roundToInt(),
        )
    }

    /**
     * Nested hypot gives sqrt(x²+y²+z²), so (3, 4, 12) gives 13, and any NaN or infinite axis
     * gives null.
     */
    fun motionMagnitude(x: Float, y: Float, z: Float): Double? =
        if (x.isFinite() && y.isFinite() && z.isFinite()) {
            hypot(hypot(x.toDouble(), y.toDouble()), z.toDouble())
        } else {
            null
        }

    /**
     * Clamps the count to 0..999, so 998 plus 5 gives 999.
     */
    fun nextExerciseCount(count: Int, delta: Int): Int =
        (count + delta).coerceIn(0, 999)
}
