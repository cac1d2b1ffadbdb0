/*
 * Drives the Brain workspace end to end inside the Robolectric-hosted app. It covers the chat
 * samples, warning and failure states, task drafts, safety questions, audio, camera, motion, pulse
 * and exercise panels. Each test opens Brain from the feed or the module directory and can switch
 * to a tab. The helpers then scroll the lazy workspace to a node and act through semantics.
 * Framework shadows supply permission answers, cameras, sensors, the system clock, media playback
 * and speech. MicrophoneShadow is registered through @Config so that a recording leaves a real
 * file behind.
 */
package com.quadelia.world.brain

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.media.MediaRecorder
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.speech.tts.TextToSpeech
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.contracts.ContractCatalog
import com.quadelia.world.openModule
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

// The host's microphone: the recorder leaves audio in its output file when it stops.
@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // The file is written after the shadow's own stop, so the take exists by the time the UI
        // lists it. b5 then registers it with ShadowMediaPlayer and checks that deleting it
        // removes the file.
        File(outputPath).writeBytes(ByteArray(64) { 1 })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicrophoneShadow::class])
class BrainWorkspaceTest {
    /**
     * appRule() runs its keystore setup before creating the compose rule, so each test launches
     * MainActivity fresh.
     */
    @get:Rule
    val rule = appRule()

    // Opens Brain from the first feed page's button (seed: that video) or from the module directory.
    private fun open(view: String? = null, fromFeed: Boolean = false) {
        // Several nodes may carry this label, so the first one is clicked.
        if (fromFeed) rule.onAllNodesWithText("大脑").onFirst().performClick() else rule.openModule("brain")
        rule.waitForIdle()
        // A view name selects the matching brain-tab tag after opening; null keeps whichever tab
        // opens first.
        view?.let { click("brain-tab-$it") }
    }

    // Lazy rows off screen are not composed: the workspace list scrolls them in first. Clicks go
    // through the click action: the shell's bottom bar covers the workspace's lowest rows.
    private fun node(m: SemanticsMatcher) = rule.onNodeWithTag("brain-workspace").performScrollToNode(m).let { rule.onNode(m) }
    private fun click(tag: String) = node(hasTestTag(tag)).performSemanticsAction(SemanticsActions.OnClick)
    private fun clickText(text: String) = node(hasText(text)).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * On failure, the rethrown error carries a dump of the unmerged semantics tree, so a missing
     * text shows what the screen held.
     */
    private fun shows(text: String) = try { node(hasText(text, substring = true)) } catch (e: AssertionError) {
        throw AssertionError(rule.onRoot(useUnmergedTree = true).printToString(), e)
    }
    /**
     * Unlike shows, this helper does not scroll the workspace before asserting that the text is
     * absent.
     */
    private fun gone(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()
    /**
     * Moves the compose test clock 600 ms ahead, so the steps that follow a click can show their
     * result.
     */
    private fun later() = rule.mainClock.advanceTimeBy(600)

    // Answers the pending runtime request as the system dialog would.
    private fun answerPermission(grant: Boolean) {
        // The request comes from the activity shadow, so it matches whatever the screen asked for
        // last.
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Permissions are granted on the application shadow only when granting, so later
        // permission checks agree with the delivered result.
        if (grant) shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is delivered with the original request code and permissions, the way the
        // framework would call back after the dialog.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        rule.waitForIdle()
    }

    @Test
    fun b1ChatSendsTheSceneSample() {
        open(fromFeed = true)
        // When Brain is opened from the feed, no node with this label is expected at all.
        rule.onNodeWithText("审方").assertDoesNotExist()
        shows("X-Quadelia-Scene: shipin")
        clickText("溯源")
        clickText("填入场景样例")
        click("brain-chat-send")
        later()
        shows("suyuan-not-a-model-trace")
        shows("\"content\": \"这批黄芪的产地记录在哪里看？\"")
        // A phone number is typed over the sample and is expected to be refused with the same
        // message b3 gets for a link.
        node(hasTestTag("brain-chat-input")).performTextReplacement("请打 13812345678")
        click("brain-chat-send")
        shows("任务包不得包含链接")
    }

    @Test
    fun b2WarningFailureRetryAndClear() {
        open()
        clickText("警示条样式联调")
        later()
        // Each sample action needs the clock advanced before its result appears.
        shows("BLOCKED · 警示样式样例")
        clickText("503 失败样式联调")
        later()
        shows("网络走神了，点我重试")
        clickText("载入样例")
        later()
        // Loading the sample is expected to replace the failure state, not sit beside it.
        gone("网络走神了")
        shows("这是界面样例文字。")
        clickText("清空会话")
        // Clearing the session brings back the starter prompt and also drops the earlier warning.
        shows("从一条安全样例开始")
        gone("BLOCKED")
    }

    @Test
    fun b3TaskDraftBuildRefuseAndSave() {
        open("task", fromFeed = true)
        click("brain-task-build")
        shows("\"schema\": \"quadelia-brain-task/v1\"")
        // The draft is expected to name the first catalog video, which is the one the feed page
        // seeds.
        shows("\"contentTitle\": \"${ContractCatalog.content().videos.first().title}\"")
        node(hasTestTag("brain-task-objective")).performTextReplacement("太短")
        click("brain-task-save")
        // The 8 to 600 character rule is enforced at save, and nothing is stored, so the
        // empty-list text still shows.
        shows("任务目标长度应为 8 至 600 字")
        shows("本机还没有保存的任务草稿")
        node(hasTestTag("brain-task-objective")).performTextReplacement("核对 https://example.org 的说明")
        click("brain-task-build")
        // A link in the objective is refused when the package is built, before any save.
        shows("任务包不得包含链接")
        node(hasTestTag("brain-task-objective")).performTextReplacement("核对当归的产地记录与证据等级")
        click("brain-task-save")
        shows("任务已保存；未隐式派发。")
        // A valid objective is saved as the single entry and is shown numbered from 1.
        shows("本机任务草稿 · 1 条")
        shows("1. 核对当归的产地记录与证据等级")
    }

    @Test
    fun b4SafetyQuestionsGiveTheReminder() {
        open("wellness")
        // node() fails if the tag cannot be scrolled to, so this alone asserts that the unanswered
        // state is "incomplete".
        node(hasTestTag("wellness-reminder-incomplete"))
        click("wellness-emergency-no")
        click("wellness-worse-no")
        click("wellness-exercise-no")
        node(hasTestTag("wellness-reminder-general"))
        // Changing only the third answer to "unsure" moves the reminder from general to pause.
        click("wellness-exercise-unsure")
        node(hasTestTag("wellness-reminder-pause"))
        // A "yes" to the first question overrides the rest and brings up the emergency call text.
        click("wellness-emergency-yes")
        shows("请拨打120")
    }

    @Test
    fun b5AudioRecordPlayDelete() {
        open("wellness")
        // The first tap asks for the microphone permission; granting it starts the recording.
        click("wellness-audio-record")
        answerPermission(true)
        shows("正在录音")
        // The second tap stops the recorder, which runs MicrophoneShadow.stop and creates the take
        // file.
        click("wellness-audio-record")
        shows("第 1 段")
        // The take is found by its .m4a suffix anywhere under cacheDir, so the path is never
        // hard-coded.
        val take = rule.activity.cacheDir.walk().first { it.name.endsWith(".m4a") }
        // ShadowMediaPlayer needs media info registered for a data source before it can be played:
        // here a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(take.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        click("wellness-audio-play-0")
        shows("停止回放")
        click("wellness-audio-delete-0")
        rule.onNodeWithTag("wellness-audio-take-0").assertDoesNotExist()
        // Deleting is expected to remove both the row and the file on disk.
        assertFalse(take.exists())
    }

    @Test
    fun b6PhotoPermissionCameraSwitchCapture() {
        open("wellness")
        click("wellness-photo-start")
        // Denying the request leaves the panel showing the permission notice instead of a preview.
        answerPermission(false)
        shows("相机权限未开启")
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The TextureView is taken from the decor view and given a SurfaceTexture by hand, since
        // the surface callbacks are driven by the test here.
        val view = rule.activity.window.decorView.textureView()!!
        view.setSurfaceTexture(SurfaceTexture(0))
        click("wellness-photo-start")
        // The test calls the listener itself with the view's texture and size, so the panel can go
        // on to open a camera.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, view.width, view.height)
        rule.waitForIdle()
        // No camera is registered yet, so the not-found message is expected.
        shows("没有找到可用相机")
        val cameras = shadowOf(rule.activity.getSystemService(CameraManager::class.java))
        // The list index becomes the camera id: "0" faces front and "1" faces back.
        listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
            })
        }
        click("wellness-photo-start")
        click("wellness-photo-switch")
        // The lens change is awaited by retrying shows for up to 20 seconds.
        rule.waitUntil(20_000) { runCatching { shows("当前镜头：后置") }.isSuccess }
        click("wellness-photo-capture")
        shows("照片 1 · 后置")
    }

    @Test
    fun b7MotionShowsTheMagnitude() {
        // The sensor shadow is taken before opening, so a sensor can be added while the panel is
        // already on screen.
        val sensors = shadowOf(rule.activity.getSystemService(SensorManager::class.java))
        open("wellness")
        shows("没有加速度传感器")
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(sensor)
        // Switching away and back composes the wellness panel again after the accelerometer
        // exists.
        click("brain-tab-chat")
        click("brain-tab-wellness")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // The panel listens only while it is composed, so it is scrolled in before the event.
        node(hasTestTag("wellness-motion"))
        // The event values (3, 4, 12) give a magnitude of exactly 13, so the text is expected as
        // 13.00 with two decimals.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(3f, 4f, 12f)).build())
        shows("加速度幅值 13.00 m/s²")
    }

    @Test
    fun b8PulseNeedsTenSeconds() {
        open("wellness")
        click("wellness-pulse-toggle")
        repeat(5) { click("wellness-pulse-beat") }
        // Five beats over 5 seconds is below the 10-second minimum, so no rate is shown.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        click("wellness-pulse-toggle")
        shows("计数不足 10 秒")
        click("wellness-pulse-toggle")
        repeat(12) { click("wellness-pulse-beat") }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        click("wellness-pulse-toggle")
        // Twelve beats over 10 seconds; the substring match stops at the decimal point, so the
        // digits after it are not pinned.
        shows("12 次 / 10.")
        gone("计数不足")
    }

    @Test
    fun b9ExerciseCountsAndSpeaks() {
        open("wellness")
        click("wellness-exercise-chair-heel-raise")
        // Minus at zero keeps the count at 0, so two plus taps give exactly 2.
        click("wellness-exercise-minus")
        repeat(2) { click("wellness-exercise-plus") }
        shows("2 次")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine speaks only after its init listener reports SUCCESS, so the test
        // reports it by hand.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        click("wellness-exercise-speak")
        assertEquals("扶稳椅背，慢慢踮起脚跟，再缓缓放下。保持呼吸，不追求速度。", shadowOf(tts).lastSpokenText)
    }

    /**
     * Depth-first search that returns this view if it is a TextureView, else the first one found
     * among its descendants.
     */
    private fun View.textureView(): TextureView? = this as? TextureView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).textureView() } }
}
