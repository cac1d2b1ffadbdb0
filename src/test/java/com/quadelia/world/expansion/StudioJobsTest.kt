/*
 * Drives the studio screen. Videos are added, and unreadable files are refused. A video is
 * uploaded for review to CloudStandInServer after pairing. The tests also cover audio, the image
 * storyboard, recording behind the microphone permission, the mix preview, and navigation out and
 * back. Picker requests are answered through Robolectric with files written to the cache
 * directory. Before each test, installAndroidKeyStoreStandIn runs and a fixed media duration is
 * set.
 */
package com.quadelia.world.expansion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.quadelia.world.appRule
import com.quadelia.world.cloud.CloudStandInServer
import com.quadelia.world.openModule
import com.quadelia.world.seen
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import com.quadelia.world.tap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** ST1-ST7: the studio, opened from the module directory; the pickers answer with files made here. */
@RunWith(RobolectricTestRunner::class)
class StudioJobsTest {
    @get:Rule val app = appRule()

    /**
     * Runs before each test body, so the studio's players and keystore use see this setup.
     */
    @Before fun host() {
        installAndroidKeyStoreStandIn()
        // The device's media engine: every source plays for eight seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(8_000, 0) }
    }

    private fun tap(matcher: SemanticsMatcher) = app.tap("native-studio", matcher)
    private fun seen(text: String) = app.seen("native-studio", text)

    /**
     * Scrolls the studio column to the field first so that it exists in the tree, then replaces
     * its text.
     */
    private fun type(tag: String, text: String) {
        app.onNodeWithTag("native-studio").performScrollToNode(hasTestTag(tag))
        app.onNodeWithTag(tag).performTextReplacement(text)
    }

    /**
     * Writes the bytes to a file in the cache directory and returns it, ready to be handed back by
     * a picker.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.activity.cacheDir, name).apply { writeBytes(bytes) }
    /**
     * Copies the bundled asset media/ep-01.mp4, so the picker returns a real MP4 container.
     */
    private fun clip() = file("clip.mp4", app.activity.assets.open("media/ep-01.mp4").use { it.readBytes() })

    /**
     * The tap starts an activity for result. That request is answered with RESULT_OK and the
     * file's Uri, and the test waits for the screen to take it in.
     */
    private fun pick(tag: String, file: File) {
        tap(hasTestTag(tag))
        val request = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.waitForIdle()
    }

    /**
     * Answers the last permission request on the UI thread. The single result assumes one
     * permission was requested.
     */
    private fun answerMicrophone(result: Int) {
        val request = shadowOf(app.activity).lastRequestedPermission
        app.runOnUiThread { app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result)) }
        app.waitForIdle()
    }

    @Test fun st1AddAVideoOrBeToldItCannotBeRead() {
        app.openModule("studio")
        // Text bytes named .mp4 are refused as an unknown container, and the upload action is not
        // offered.
        pick("native-studio-add-video", file("notes.mp4", "not a video".toByteArray()))
        assertTrue(seen("无法识别视频容器") && !seen("上传并提交审核"))
        pick("native-studio-add-video", clip())
        // A real clip is accepted: its MIME type, file name and the cloud upload section are
        // shown.
        assertTrue(seen("video/mp4，可主动上传并提交审核。") && seen("clip.mp4") && seen("云端视频上传 · 真实接口"))
    }

    @Test fun st2UploadForReviewToTheCloud() {
        // The server is started before the screen opens, so pairing and upload calls have
        // something to reach.
        CloudStandInServer.start()
        app.openModule("studio")
        val video = clip()
        pick("native-studio-add-video", video)
        // Each blank field gets its own prompt, in the order herb, category, caption, and then the
        // missing pairing.
        type("studio-upload-herb", "")
        assertTrue(seen("还需填写药材／食材／主题"))
        type("studio-upload-herb", "当归")
        type("studio-upload-category", "")
        assertTrue(seen("还需填写内容分类后再上传"))
        type("studio-upload-category", "根类")
        assertTrue(seen("还需填写视频文案后再上传"))
        type("studio-caption", "当归切片的纹理")
        assertTrue(seen("尚未配对同一云端账户"))
        tap(hasTestTag("studio-open-cloud-pairing"))
        // Enters the code that CloudStandInServer.pairingCode(1) returns.
        app.onNodeWithTag("cloud-pairing-code").performScrollTo().performTextReplacement(CloudStandInServer.pairingCode(1))
        app.onNodeWithTag("cloud-pair").performScrollTo().performClick()
        // Pairing runs asynchronously, so the test waits up to 20 seconds for a cloud message that
        // mentions pairing.
        app.waitUntil(20_000) { app.onAllNodes(hasText("配对", substring = true) and hasTestTag("cloud-message")).fetchSemanticsNodes().isNotEmpty() }
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // After returning, the video is picked again and the herb re-entered before the upload.
        pick("native-studio-add-video", video)
        type("studio-upload-herb", "当归")
        // The studio reloads the account on return, and a tap while that runs is dropped.
        app.waitUntil(20_000) { seen("已读取同一账户的真实云端记录") }
        tap(hasTestTag("studio-cloud-video-upload"))
        // Waits for the upload result node, since the upload completes off the UI thread.
        app.waitUntil(20_000) { app.onAllNodes(hasTestTag("studio-upload-result")).fetchSemanticsNodes().isNotEmpty() }
        // The result reads pending_review, with a byte count equal to the file's size.
        assertTrue(seen("云端已接收：") && seen("pending_review｜${video.length()}字节"))
        tap(hasTestTag("native-studio-works"))
        // The uploaded caption is listed under works.
        assertTrue(app.onAllNodes(hasText("当归切片的纹理")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun st3AndSt4AudioImageAndStoryboard() {
        app.openModule("studio")
        // A one-byte .m4a is accepted as session audio.
        pick("native-studio-add-audio", file("voice.m4a", byteArrayOf(0)))
        assertTrue(seen("本机音频已加入当前会话") && seen("本地 voice.m4a"))
        // Asking for a storyboard before any image prompts for an image first.
        tap(hasTestTag("native-studio-make-storyboard"))
        assertTrue(seen("请先选择本机图片，再生成三镜编排。"))
        pick("native-studio-add-image", file("leaf.png", byteArrayOf(1)))
        // A caption that trips the sensitive-content check blocks the storyboard and leaves the
        // activity running.
        type("studio-caption", "诊断结果分享")
        tap(hasTestTag("native-studio-make-storyboard"))
        assertTrue(seen("请勿填写联系方式") && !seen("封面→细节→收尾") && !app.activity.isFinishing)
        type("studio-caption", "三镜编排")
        tap(hasTestTag("native-studio-make-storyboard"))
        assertTrue(seen("已生成三镜编排演示") && seen("封面→细节→收尾"))
        tap(hasTestTag("native-studio-works"))
        // Exactly one storyboard entry is listed under works.
        assertEquals(1, app.onAllNodes(hasText("storyboard｜", substring = true)).fetchSemanticsNodes().size)
    }

    @Test fun st5AndSt6RecordAfterPermissionThenPreviewTheMix() {
        app.openModule("studio")
        // The mix preview needs a finished recording first.
        tap(hasTestTag("studio-recorder-mix-preview"))
        assertTrue(seen("请先完成当前会话录音"))
        tap(hasTestTag("studio-recorder"))
        // A denied permission shows its message. Granting it through the shadow then lets the next
        // tap start recording.
        answerMicrophone(PackageManager.PERMISSION_DENIED)
        assertTrue(seen("未授予麦克风权限，无法录音"))
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap(hasTestTag("studio-recorder"))
        assertTrue(seen("正在录音到当前会话缓存") && seen("停止录音"))
        // A second tap stops the recording and keeps it in the session cache without uploading.
        tap(hasTestTag("studio-recorder"))
        assertTrue(seen("录音已保存到当前会话缓存，未上传。") && seen("录音已就绪，仅当前会话"))
        // The mix preview button toggles: one tap plays the music and the recording together, and
        // the next stops them.
        tap(hasTestTag("studio-recorder-mix-preview"))
        assertTrue(seen("正在本机同时播放配乐与录音") && seen("停止混音"))
        tap(hasTestTag("studio-recorder-mix-preview"))
        assertTrue(seen("混音预览"))
    }

    @Test fun st7OpenMusicWorksGlobalAndBackToTheDirectory() {
        // Each pair is a studio button and the screen tag it must open. The test goes back after
        // each and reopens the studio for the next pair.
        listOf("native-studio-music" to "native-music", "native-studio-works" to "session-works-list", "native-studio-global-music" to "native-global").forEach { (button, screen) ->
            app.openModule("studio")
            tap(hasTestTag(button))
            app.onNodeWithTag(screen).assertExists()
            app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
            app.waitForIdle()
        }
        app.openModule("studio")
        // The return button leads to the module directory.
        tap(hasText("回目录"))
        app.onNodeWithTag("module-directory").assertExists()
    }
}
