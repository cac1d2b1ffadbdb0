package com.quadelia.world.expansion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

/**
 * Holds one recorder and two preview players; recording and mix preview are never active at the
 * same time.
 */
class NativeSessionAudio(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var musicPlayer: MediaPlayer? = null
    private var recordingPlayer: MediaPlayer? = null
    var recordingPath: String? = null
        private set
    // The take chosen as the voice of the mix: the whole last recording, from its start to its stop.
    var selectedVocal: NativeVocalWindow? = null
        private set
    private var recordingStartedAt = 0L
    // The finished take before the current one, given back when the current one captures nothing.
    private var previousRecordingPath: String? = null

    val isRecording: Boolean
        get() = recorder != null

    val isMixing: Boolean
        get() = musicPlayer != null || recordingPlayer != null

    @Throws(IOException::class)
    fun startRecording() {
        if (recorder != null) throw IllegalStateException("录音已开始")
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw IllegalStateException("请先授予麦克风权限")
        }
        // Releases any running preview first so playback never overlaps a new take.
        stopMix()

        val file = File(context.cacheDir, "quadelia-session-recording-${System.currentTimeMillis()}.m4a")
        // The recorder is stored only after start() succeeds; if prepare() or start() throws, it is
        // released, isRecording stays false and recordingPath keeps the previous take.
        val nextRecorder = MediaRecorder()
        recorder = runCatching {
            nextRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(96_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }.onFailure { nextRecorder.release() }.getOrThrow()
        previousRecordingPath = recordingPath
        recordingPath = file.absolutePath
        recordingStartedAt = System.currentTimeMillis()
    }

    fun stopRecording(): String {
        val activeRecorder = recorder ?: throw IllegalStateException("尚未开始录音")
        // stop() can throw when no audio was captured yet; the recorder is still reset and
        // released, the empty file is deleted and the previous take is given back.
        val stopped = runCatching { activeRecorder.stop() }
        activeRecorder.reset()
        activeRecorder.release()
        recorder = null
        stopped.onFailure {
            recordingPath?.let { File(it).delete() }
            recordingPath = previousRecordingPath
            throw IllegalStateException("录音太短，未保存")
        }
        selectedVocal = NativeVocalWindow(0L, System.currentTimeMillis() - recordingStartedAt)
        return recordingPath ?: throw IllegalStateException("录音文件不可用")
    }

    @Throws(IOException::class)
    fun startMixPreview(musicResource: String, importedAudio: Uri?) {
        if (recorder != null) throw IllegalStateException("请先停止录音")
        val recording = recordingPath ?: throw IllegalStateException("请先完成当前会话录音")
        stopMix()
        // Each player is stored as soon as it exists, so a failing step releases both through stopMix.
        runCatching {
            MediaPlayer().also { musicPlayer = it }.apply {
                if (importedAudio != null) {
                    setDataSource(context, importedAudio)
                } else {
                    context.assets.openFd("media/$musicResource").use {
                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                }
                isLooping = true
                // Background music stays below the voice track, which plays at full volume.
                setVolume(0.42f, 0.42f)
                prepare()
            }
            MediaPlayer().also { recordingPlayer = it }.apply {
                setDataSource(recording)
                setVolume(1f, 1f)
                prepare()
            }
        }.onFailure { stopMix() }.getOrThrow()
        // Both players are prepared before either starts, so they begin together.
        musicPlayer?.start()
        recordingPlayer?.start()
    }

    fun stopMix() {
        listOf(musicPlayer, recordingPlayer).forEach { player ->
            runCatching { player?.stop() }
            runCatching { player?.reset() }
            runCatching { player?.release() }
        }
        musicPlayer = null
        recordingPlayer = null
    }

    // What this device holds for the session; nothing here needs the network.
    fun offlineStatus(online: Boolean): String = listOf(
        when {
            isRecording -> "录音中"
            recordingPath != null -> "录音已缓存"
            else -> "尚未录音"
        },
        if (isMixing) "混音试听中" else "混音未播放",
        if (online) "云端已连接" else "离线可用，不上传",
    ).joinToString("｜")

    fun release() {
        if (recorder != null) runCatching { stopRecording() }
        // Covers a stopRecording() that threw before clearing the recorder.
        recorder?.release()
        recorder = null
        stopMix()
    }
}

data class NativeVocalWindow(val startMs: Long, val endMs: Long)

// 65000 ms shows "01:05".
fun formatNativeDuration(ms: Long): String = (ms / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
