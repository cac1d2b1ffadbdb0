/*
 * Shows a live Camera2 preview inside a TextureView, opening the camera on a background
 * HandlerThread once start() has been called, camera permission is granted and the texture is
 * available. openCamera picks a camera by lens facing and stores the opened device, then
 * createPreview attaches a repeating preview request to a capture session. A generation counter,
 * raised under the object lock by switchCamera and close, lets callbacks from an earlier open
 * recognise they are stale, discard their device or session and stay silent. Errors and lens
 * changes reach the caller only through posts to the main thread, and captureFrame grabs the
 * displayed frame capped at 720 pixels on its longer side.
 */
package com.quadelia.world.brain

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.core.content.ContextCompat
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Any value other than the front lens, including an external lens, maps to the front lens; only
 * the front lens maps to the back lens.
 */
fun alternateCameraLens(current: Int): Int = if (current == CameraCharacteristics.LENS_FACING_FRONT) {
    CameraCharacteristics.LENS_FACING_BACK
} else {
    CameraCharacteristics.LENS_FACING_FRONT
}

/**
 * User-controlled Camera2 preview for wellness observations.
 *
 * It never simulates camera availability and never supplies sample imagery.
 */
class WellnessCameraController(
    context: Context,
    private val onError: (String) -> Unit,
    private val onLensFacingChanged: (Int) -> Unit = {},
) : TextureView.SurfaceTextureListener {
    private val appContext = context.applicationContext
    private val cameraManager = appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val mainHandler = Handler(Looper.getMainLooper())
    // Background thread whose handler receives all camera and session callbacks; both stay null
    // before start() and after close().
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var surface: Surface? = null
    private var started = false
    // Each open captures this value, so a callback whose captured value no longer matches belongs
    // to an open that a switch or close has superseded.
    private var cameraGeneration = 0
    // This is the lens wanted for the next open, and openCamera replaces it with the facing that
    // the chosen camera actually reports.
    private var requestedLensFacing = CameraCharacteristics.LENS_FACING_FRONT
    val textureView = TextureView(appContext).apply {
        surfaceTextureListener = this@WellnessCameraController
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun start() {
        // This is set before the permission check, so a later onSurfaceTextureAvailable still
        // tries to open, and openCamera checks permission again.
        started = true
        if (!hasPermission()) {
            report("相机权限未开启。请允许本次访问；不会用示例照片替代。")
            return
        }
        // The thread is created once and reused by repeated start() calls until close() drops it.
        if (thread == null) {
            thread = HandlerThread("quadelia-wellness-camera").also {
                it.start()
                handler = Handler(it.looper)
            }
        }
        // When the texture is not ready yet, onSurfaceTextureAvailable performs the open later.
        if (textureView.isAvailable) openCamera()
    }

    @SuppressLint("MissingPermission") // guarded by hasPermission()
    private fun openCamera() {
        // The device != null check stops a second open while a device is already held.
        if (!started || device != null || !hasPermission() || !textureView.isAvailable) return
        val generation = cameraGeneration
        try {
            // With no camera of the wanted facing it falls back to the first listed one, so asking
            // for the front lens on a back-only device opens the back camera.
            val cameraId = cameraIdFor(requestedLensFacing) ?: cameraManager.cameraIdList.firstOrNull()
            if (cameraId == null) {
                report("没有找到可用相机；不会生成替代照片。")
                return
            }
            // Keeps the requested value if the characteristic is absent.
            requestedLensFacing = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.LENS_FACING) ?: requestedLensFacing
            mainHandler.post { onLensFacingChanged(requestedLensFacing) }
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(opened: CameraDevice) {
                    // Checked and stored under the lock that close() and switchCamera() hold while
                    // they bump the generation and close, so neither can miss a device stored here.
                    val current = synchronized(this@WellnessCameraController) {
                        (started && generation == cameraGeneration).also { if (it) device = opened }
                    }
                    if (!current) {
                        opened.close()
                        return
                    }
                    createPreview(opened, generation)
                }

                override fun onDisconnected(disconnected: CameraDevice) {
                    disconnected.close()
                    if (device === disconnected) device = null
                    // Failures from a superseded generation close their device quietly and report
                    // nothing.
                    if (generation == cameraGeneration) report("相机连接已中断，请关闭其他占用程序后重试。")
                }

                override fun onError(failed: CameraDevice, error: Int) {
                    failed.close()
                    if (device === failed) device = null
                    if (generation == cameraGeneration) report("相机未能启动（系统错误 $error）；请检查设备占用与权限。")
                }
            }, handler)
        } catch (error: Exception) {
            // Exceptions thrown while querying or opening are reported only if no switch or close
            // happened meanwhile.
            if (generation == cameraGeneration) report("相机未能启动：${error.javaClass.simpleName}。请检查设备支持情况。")
        }
    }

    // Returns the first camera id whose LENS_FACING equals the argument, or null when none
    // matches.
    private fun cameraIdFor(lensFacing: Int): String? =
        cameraManager.cameraIdList.firstOrNull { cameraId ->
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing
        }

    fun switchCamera() {
        if (!started) {
            report("请先允许并启动相机，再切换镜头。")
            return
        }
        val target = alternateCameraLens(requestedLensFacing)
        // A failing lookup is treated the same as a missing lens, so the current camera stays
        // open.
        val targetId = runCatching { cameraIdFor(target) }.getOrNull()
        if (targetId == null) {
            val label = if (target == CameraCharacteristics.LENS_FACING_BACK) "后置" else "前置"
            report("这台设备没有可用${label}镜头，未伪造切换。")
            return
        }
        requestedLensFacing = target
        mainHandler.post { onLensFacingChanged(target) }
        // Raising the generation and closing under one lock means a pending onOpened either stored
        // its device before this close releases it, or sees the new generation and closes the
        // device itself.
        synchronized(this) {
            cameraGeneration += 1
            closeDevice()
        }
        if (textureView.isAvailable) openCamera()
    }

    private fun createPreview(camera: CameraDevice, generation: Int) {
        try {
            val texture = textureView.surfaceTexture ?: return
            // The buffer size is fixed at 1280x720 whatever size the view has.
            texture.setDefaultBufferSize(1280, 720)
            val previewSurface = Surface(texture).also { surface = it }
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(previewSurface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }
            camera.createCaptureSession(listOf(previewSurface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(configured: CameraCaptureSession) {
                    // The session is dropped if the controller stopped, the lens was switched, or
                    // the stored device is no longer this camera.
                    if (!started || generation != cameraGeneration || device !== camera) {
                        configured.close()
                        return
                    }
                    session = configured
                    configured.setRepeatingRequest(request.build(), null, handler)
                }

                override fun onConfigureFailed(failed: CameraCaptureSession) {
                    if (generation == cameraGeneration) report("相机预览配置失败，请重试；未生成替代画面。")
                }
            }, handler)
        } catch (error: Exception) {
            if (generation == cameraGeneration) report("相机预览未能启动：${error.javaClass.simpleName}。")
        }
    }

    fun captureFrame(): Bitmap? {
        val frame = textureView.bitmap ?: return null
        val maxSide = 720f
        // For a 1280x720 frame, scale = 720/1280 = 0.5625, which gives 720x405; a 640x480 frame
        // gets scale 1 and is returned as it is.
        val scale = minOf(1f, maxSide / max(frame.width, frame.height))
        if (scale >= 1f) return frame
        val scaled = Bitmap.createScaledBitmap(
            frame,
            (frame.width * scale).roundToInt().coerceAtLeast(1),
            (frame.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        // createScaledBitmap may return the source bitmap itself, so it is recycled only when a
        // distinct copy was made.
        if (scaled !== frame) frame.recycle()
        return scaled
    }

    private fun closeDevice() {
        // Each release step is wrapped on its own, so one failure does not stop the later closes
        // or the clearing of the fields.
        runCatching { session?.stopRepeating() }
        runCatching { session?.close() }
        runCatching { device?.close() }
        session = null
        device = null
        surface?.release()
        surface = null
    }

    fun close() {
        // Clearing started keeps later texture callbacks from reopening the camera until start()
        // is called again.
        synchronized(this) {
            started = false
            cameraGeneration += 1
            closeDevice()
        }
        // quitSafely lets messages already queued on the camera thread finish before it stops.
        thread?.quitSafely()
        thread = null
        handler = null
    }

    // Posts to the main thread, so onError always runs there, whichever thread reported.
    private fun report(message: String) = mainHandler.post { onError(message) }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        if (started) openCamera()
    }
    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Returning true tells the TextureView to release the SurfaceTexture itself once the
        // camera has been closed.
        close()
        return true
    }
    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit
}
