/*
 * Checks video upload inputs and settles a video's content type, then maps it to a file extension.
 * The requirement check returns a message or null. The type check trusts only the three known
 * video types. Otherwise it reads the container signature from header bytes. An unknown result
 * from either the type check or the extension mapping throws NativeApiException with status 400.
 */
package com.quadelia.world.cloud

/**
 * 100 MiB, that is 104,857,600 bytes.
 */
const val NATIVE_VIDEO_MAX_BYTES: Long = 100L * 1024L * 1024L

/**
 * Checks run in fixed order, so only the first missing item is reported; null means upload may
 * proceed.
 */
fun nativeVideoUploadRequirementMessage(
    hasVideo: Boolean,
    herbName: String,
    category: String,
    caption: String,
    initializationError: String?,
    hasCloudSession: Boolean,
): String? = when {
    !hasVideo -> "请先选择可识别的MP4、WebM或MOV视频"
    herbName.isBlank() -> "还需填写药材／食材／主题，不会仅凭文件名自动判定品种"
    category.isBlank() -> "还需填写内容分类后再上传"
    caption.isBlank() -> "还需填写视频文案后再上传"
    // Returned verbatim, ahead of the session check.
    initializationError != null -> initializationError
    !hasCloudSession -> "尚未配对同一云端账户，视频未上传；请先进入“真实云端”配对"
    else -> null
}

fun normalizeNativeVideoMime(declaredType: String?, header: ByteArray): String {
    // E.g. "Video/MP4; codecs=avc1" becomes "video/mp4".
    val declared = declaredType.orEmpty().substringBefore(';').trim().lowercase()
    if (declared in setOf("video/mp4", "video/webm", "video/quicktime")) return declared
    // Any other declared type, such as "video/3gpp", fails here with IllegalArgumentException
    // before headers are read.
    require(
        declared.isEmpty() || declared == "application/octet-stream" || declared == "text/plain",
    ) { "仅支持标准MP4、WebM或MOV视频；安卓3GP等格式请先转成MP4" }

    // EBML magic bytes mark a WebM container
    if (header.size >= 4 &&
        header[0] == 0x1A.toByte() &&
        header[1] == 0x45.toByte() &&
        header[2] == 0xDF.toByte() &&
        header[3] == 0xA3.toByte()
    ) return "video/webm"
    // ISO base media files carry an "ftyp" box; brand "qt  " means QuickTime
    if (header.size >= 12 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp") {
        // Needs at least 12 header bytes; the brand sits at bytes 8 to 11.
        return if (String(header, 8, 4, Charsets.US_ASCII) == "qt  ") "video/quicktime" else "video/mp4"
    }
    // Headers under 4 bytes, or matching neither signature, end here.
    throw NativeApiException("无法识别视频容器；请选择真实MP4、WebM或MOV，不要只修改扩展名", 400)
}

fun nativeVideoExtension(mimeType: String): String = when (mimeType) {
    "video/mp4" -> "mp4"
    "video/webm" -> "webm"
    "video/quicktime" -> "mov"
    else -> throw NativeApiException("视频格式无效", 400)
}
