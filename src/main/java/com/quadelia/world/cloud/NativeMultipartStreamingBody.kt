package com.quadelia.world.cloud

import java.io.OutputStream

/**
 * multipart/form-data with the text fields first and the source's file as the part "file",
 * streamed from the source's stream in chunks, never held whole in memory. contentLength is
 * exact, so the connection can send in fixed-length mode. onProgress gets the percentage of the
 * file's bytes written so far.
 */
class NativeMultipartStreamingBody(
    private val boundary: String,
    private val fields: List<Pair<String, String>>,
    private val source: NativeVideoUploadSource,
    private val onProgress: (Int) -> Unit,
) : NativeStreamingBody {
    private val head: ByteArray = buildString {
        fields.forEach { (name, value) ->
            append("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
        }
        append("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${source.fileName}\"\r\n")
        append("Content-Type: ${source.mimeType}\r\n\r\n")
    }.toByteArray(Charsets.UTF_8)
    private val tail: ByteArray = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

    override val contentLength: Long = head.size + source.sizeBytes + tail.size

    override fun writeTo(output: OutputStream) {
        output.write(head)
        var sent = 0L
        var percent = -1
        val buffer = ByteArray(64 * 1024)
        source.openStream().use { input ->
            while (sent < source.sizeBytes) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), source.sizeBytes - sent).toInt())
                if (read < 0) throw NativeApiException("视频读取中断，实际字节少于所选文件大小", 400)
                output.write(buffer, 0, read)
                sent += read
                val now = (sent * 100 / source.sizeBytes).toInt()
                if (now != percent) {
                    percent = now
                    onProgress(now)
                }
            }
        }
        output.write(tail)
    }
}
