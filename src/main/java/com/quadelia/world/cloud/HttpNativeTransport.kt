package com.quadelia.world.cloud

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NativeTransport over HttpURLConnection (HttpsURLConnection for https URLs). Sends the Bearer
 * token, a JSON, byte or streamed body with its exact length, and reads the body of every reply,
 * error replies included. Where the platform's connection refuses a method (the JDK's refuses
 * PATCH; Android's accepts it), the request goes as POST with X-HTTP-Method-Override.
 */
class HttpNativeTransport(
    private val connectTimeoutMillis: Int = 15_000,
    private val readTimeoutMillis: Int = 120_000,
) : NativeTransport {
    override suspend fun execute(request: NativeHttpRequest): NativeHttpResponse = withContext(Dispatchers.IO) {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            try {
                connection.requestMethod = request.method
            } catch (_: ProtocolException) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", request.method)
            }
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.setRequestProperty("Accept", "application/json")
            request.bearerToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            val streaming = request.streamingBody
            val bytes = request.jsonBody?.toByteArray(Charsets.UTF_8) ?: request.binaryBody
                ?: if (streaming == null && request.method != "GET" && request.method != "DELETE") ByteArray(0) else null
            if (streaming != null || bytes != null) {
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    request.contentType ?: "application/json; charset=utf-8",
                )
                if (streaming != null) {
                    connection.setFixedLengthStreamingMode(streaming.contentLength)
                    connection.outputStream.use { streaming.writeTo(it) }
                } else if (bytes != null) {
                    // Not in fixed-length mode, so the connection sets the length itself and still
                    // hands on the body of a 401 reply; only the upload streams.
                    connection.outputStream.use { it.write(bytes) }
                }
            }
            val status = connection.responseCode
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            NativeHttpResponse(status, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}
