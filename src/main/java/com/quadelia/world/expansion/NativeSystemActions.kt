package com.quadelia.world.expansion

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Rational
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.quadelia.world.contracts.VideoContent
import java.io.OutputStream

/**
 * The system calls of the feed, shop, collections and studio screens: picture-in-picture, immersive
 * mode, saving the poster or the current frame into the gallery, the share sheet and reading a
 * picked video's metadata. The calls whose callers show a result return that message.
 */
object NativeSystemActions {
    // Pictures/Quadelia in the shared gallery (RELATIVE_PATH exists from API 29).
    private val albumPath = "${Environment.DIRECTORY_PICTURES}/Quadelia"

    // The feed is vertical, so the floating window keeps a 9:16 shape.
    private fun pictureInPictureParams() = PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16))

    fun enterPictureInPicture(activity: Activity): String =
        runCatching { activity.enterPictureInPictureMode(pictureInPictureParams().build()) }
            .fold(
                { entered -> if (entered) "已进入系统画中画" else "系统未允许画中画：设备不支持或已在设置中关闭" },
                { "无法进入系统画中画：${it.message}" },
            )

    /**
     * From API 31 the system enters picture-in-picture by itself when the user leaves the app while
     * this is on. Older versions have no auto-enter; there the manual button is the way in.
     */
    fun updatePictureInPictureAutoEnter(activity: Activity, enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.setPictureInPictureParams(pictureInPictureParams().setAutoEnterEnabled(enabled).build())
        }
    }

    // Hidden bars come back for a moment with a swipe from the edge.
    fun setImmersive(activity: Activity, enabled: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (enabled) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    // Copies the poster asset media/<posterResource> into the gallery.
    fun savePoster(context: Context, video: VideoContent): String = runCatching {
        context.assets.open("media/${video.posterResource}").use { input ->
            saveImage(context, "${video.id}-poster.jpg") { input.copyTo(it) }
        }
        "封面已保存到系统相册 $albumPath"
    }.getOrElse { "封面保存失败：${it.message}" }

    // Decodes the frame nearest to positionMs from the video asset and saves it as a JPEG.
    fun saveCurrentFrame(context: Context, video: VideoContent, positionMs: Long): String = runCatching {
        val retriever = MediaMetadataRetriever()
        val frame = try {
            context.assets.openFd("media/${video.videoResource}").use { asset ->
                retriever.setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                retriever.getFrameAtTime(positionMs * 1_000, MediaMetadataRetriever.OPTION_CLOSEST)
            }
        } finally {
            retriever.release()
        }
        checkNotNull(frame) { "该时间点没有可读取的画面" }
        saveImage(context, "${video.id}-${positionMs}ms.jpg") { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        "第 ${positionMs / 1_000} 秒画面已保存到系统相册 $albumPath"
    }.getOrElse { "保存帧失败：${it.message}" }

    fun shareText(context: Context, title: String, text: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        val chooser = Intent.createChooser(send, title)
        // Outside an Activity the chooser needs a task of its own.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    // The studio appends the MIME type to this text, so it ends without punctuation.
    fun inspectVideo(context: Context, uri: Uri): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: "?"
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: "?"
            "已读取本机视频：时长 ${durationMs?.let { "${it / 1_000} 秒" } ?: "未知"}，画面 $width×$height"
        } catch (error: RuntimeException) {
            "无法读取视频时长与画面尺寸"
        } finally {
            retriever.release()
        }
    }

    // Below API 29 the insert needs WRITE_EXTERNAL_STORAGE; without it the SecurityException
    // becomes the caller's failure message. A failed write removes the empty entry again.
    private fun saveImage(context: Context, displayName: String, write: (OutputStream) -> Unit) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, albumPath)
        }
        val resolver = context.contentResolver
        val uri = checkNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)) { "系统相册拒绝写入" }
        runCatching { checkNotNull(resolver.openOutputStream(uri)) { "无法打开相册文件" }.use(write) }
            .onFailure { resolver.delete(uri, null, null); throw it }
    }
}
