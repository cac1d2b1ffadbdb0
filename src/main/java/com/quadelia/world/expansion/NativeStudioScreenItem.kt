/*
 * Renders a card in a lazy list where the user records audio and previews it mixed with a music
 * track, all through NativeSessionAudio. The recording and mixing flags are MutableStates owned by
 * the caller, so the button labels and the status line recompose whenever the click handlers
 * change them. A finished recording's path is kept in the store's session state, and each outcome
 * is reported through the shared message state. Each start or stop-recording call is wrapped in
 * runCatching, so a thrown exception becomes a message or a permission request rather than
 * escaping the click handler.
 */
package com.quadelia.world.expansion

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quadelia.world.contracts.NativeExpansionContent

@Composable
internal fun LazyItemScope.NativeStudioScreenItem(
    store: NativeExpansionStore,
    recording: MutableState<Boolean>,
    audio: NativeSessionAudio,
    message: MutableState<String>,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    content: NativeExpansionContent,
    mixing: MutableState<Boolean>
) {
    ExpansionCard {
        Text("05 · 系统录音与本机混音预览", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        // An active recording takes priority; otherwise a non-null sessionRecordingPath shows the
        // ready text and null shows the not-yet-recorded text.
        Text(
            if (recording.value) "正在录音" else if (store.sessionRecordingPath.value != null) "录音已就绪，仅当前会话" else "尚未录音",
            color = Color.White.copy(alpha = .7f),
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ExpansionPrimaryButton(
                if (recording.value) "停止录音" else "开始录音",
                {
                    if (recording.value) {
                        // The value returned by stopRecording becomes sessionRecordingPath, which
                        // the status line above reads.
                        runCatching { audio.stopRecording() }.onSuccess {
                            store.sessionRecordingPath.value = it
                            recording.value = false
                            message.value = "录音已保存到当前会话缓存，未上传。"
                        }.onFailure {
                            message.value = it.message ?: "停止录音失败"
                            // The flag is cleared even on failure so the button goes back to its
                            // start label; any earlier sessionRecordingPath is left as it was.
                            recording.value = false
                        }
                    } else {
                        runCatching { audio.startRecording() }.onSuccess {
                            recording.value = true
                            message.value = "正在录音到当前会话缓存。"
                        }.onFailure {
                            // Starting failed: ask for the microphone permission.
                            microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                },
                Modifier.testTag("studio-recorder")
            )
            ExpansionSecondaryButton(
                if (mixing.value) "停止混音" else "混音预览",
                {
                    if (mixing.value) {
                        audio.stopMix()
                        mixing.value = false
                    } else {
                        runCatching {
                            // The music comes from content by sessionMusicId, and the second track
                            // is sessionAudioUri, not sessionRecordingPath; if this throws, mixing
                            // stays false so the button keeps offering the preview.
                            audio.startMixPreview(
                                content.music(store.sessionMusicId.value).resource,
                                store.sessionAudioUri.value
                            )
                        }.onSuccess {
                            mixing.value = true
                            message.value = "正在本机同时播放配乐与录音，不生成云端或持久混音文件。"
                        }.onFailure {
                            message.value = it.message ?: "混音预览不可用"
                        }
                    }
                },
                Modifier.testTag("studio-recorder-mix-preview")
            )
        }
        Text(
            "混音为当前设备双音轨同步试听；不冒充云端转码、专业人工配音或版权授权。",
            color = Color.White.copy(alpha = .54f),
            fontSize = 11.sp
        )
    }
}
