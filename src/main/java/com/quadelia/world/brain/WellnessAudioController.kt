/*
 * Records microphone audio into AAC .m4a files in a per-instance cache folder and plays them back,
 * keeping at most one recorder and one player. Each start needs a matching stopRecording; starting
 * stops playback, and delete and close tear down whatever is active.
 */
package com.quadelia.world.brain

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder

import java.io.File
import java.io.IOException
import java.util.UUID

class WellnessAudioController(context: Context) {
  /**
   * The random suffix gives each instance its own folder, so close deletes only this controller's
   * files.
   */
  private val directory = File(context.applicationContext.cacheDir, "wellness-audio-${UUID.randomUUID()}")
  private var recorder: MediaRecorder? = null
  private var activeFile: File? = null
  private var player: MediaPlayer? = null

  @Throws(IOException::class)
  fun start(): File {
    stopPlayback()
    // A second start without stopRecording fails rather than dropping the running recorder.
    if (recorder != null) throw IllegalStateException("录音已经开始")
    check(directory.mkdirs() || directory.isDirectory) { "无法创建本次会话目录" }
    val file = File(directory, "recording-${System.currentTimeMillis()}.m4a")
    val nextRecorder = MediaRecorder()
    try {
      nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      nextRecorder.setAudioSamplingRate(44_100)
      nextRecorder.setAudioEncodingBitRate(96_000)
      nextRecorder.setMaxDuration(60_000)
      nextRecorder.setOutputFile(file.absolutePath)
      nextRecorder.prepare()
      nextRecorder.start()
      recorder = nextRecorder
      activeFile = file
      return file
    } catch (error: Exception) {
      // On any setup failure the half-built recorder is freed and the empty file removed before
      // rethrowing.
      runCatching { nextRecorder.reset() }
      runCatching { nextRecorder.release() }
      file.delete()
      throw error
    }
  }

  fun stopRecording(): File? {
    val current = recorder ?: return null
    val file = activeFile
    // Fields are cleared before stop, so a throwing stop still leaves the controller ready for a
    // new start.
    recorder = null
    activeFile = null
    var success = false
    try {
      current.stop()
      success = file?.isFile == true && file.length() > 0
    } catch (_: RuntimeException) {
      success = false
    } finally {
      runCatching { current.reset() }
      runCatching { current.release() }
    }
    // An empty or failed recording is not kept.
    if (!success) file?.delete()
    return file.takeIf { success }
  }

  fun play(
    file: File,
    onFinished: () -> Unit,
    onError: (String) -> Unit,
  ) {
    stopPlayback()
    try {
      // Stored at once, so the release on failure below also frees a player that never prepared.
      val nextPlayer = MediaPlayer().also { player = it }
      nextPlayer.setDataSource(file.absolutePath)
      // On completion the player is released before the caller is notified.
      nextPlayer.setOnCompletionListener {
        stopPlayback()
        onFinished()
      }
      nextPlayer.setOnErrorListener { _, _, _ ->
        stopPlayback()
        onError("这段录音暂时无法回放，原始临时文件未被上传。")
        true
      }
      nextPlayer.prepare()
      nextPlayer.start()
    } catch (error: Exception) {
      stopPlayback()
      onError("录音回放未能启动：${error.javaClass.simpleName}。")
    }
  }

  fun stopPlayback() {
    // Each call is wrapped separately so a failing stop still lets reset and release run.
    runCatching { player?.stop() }
    runCatching { player?.reset() }
    runCatching { player?.release() }
    player = null
  }

  fun delete(file: File) {
    // Only files inside this controller's folder are touched; any other file is ignored.
    if (file.parentFile != directory) return
    if (activeFile == file) stopRecording()
    stopPlayback()
    file.delete()
  }

  fun close() {
    stopRecording()
    stopPlayback()
    directory.deleteRecursively()
  }
}
