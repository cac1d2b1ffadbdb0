/*
 * Checks how NativeCloudApi turns replies into results or into NativeApiException. The API runs
 * over an inline NativeTransport that records each request in sent and answers with a fixed status
 * and body. api builds a client with a given reply and token. failure runs a suspend call and
 * returns the exception it threw, so each case can compare message and HTTP status.
 */
package com.quadelia.world.cloud

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** NativeCloudApi's envelope and error paths, against a transport that answers a given reply. */
class NativeCloudApiEnvelopeTest {
    /**
     * Holds every request the transport received, in order; tests use it to check what was sent,
     * or that nothing was.
     */
    private val sent = mutableListOf<NativeHttpRequest>()

    private fun api(status: Int, body: String, token: String? = "t0ken") = NativeCloudApi(
        "https://cloud.test/",
        { token },
        object : NativeTransport {
            override suspend fun execute(request: NativeHttpRequest): NativeHttpResponse {
                sent += request
                return NativeHttpResponse(status, body)
            }
        },
    )

    /**
     * The cast means that a call which succeeds, or throws another type, breaks the test with an
     * exception instead of returning.
     */
    private fun failure(block: suspend () -> Any): NativeApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as NativeApiException

    @Test
    fun `ok as true or as the string true with data decodes, and the request carries method, path, token and JSON`() = runBlocking {
        // The reply's ok is the string "true" and data carries an extra field; the call must still
        // decode.
        val op = api(200, """{"ok":"true","data":{"publicId":"fr-1","state":"pending","extra":1}}""").requestFollow(7)
        assertEquals(NativeOperation("fr-1", null, "pending"), op)
        val request = sent.single()
        assertEquals(listOf("POST", "https://cloud.test/api/native/follow", "t0ken", """{"accountId":7}"""),
            listOf(request.method, request.url, request.bearerToken, request.jsonBody))
        assertEquals("p", api(200, """{"ok":true,"data":{"publicId":"p"}}""").startLive("l-1").publicId)
    }

    @Test
    fun `error replies give the cloud's message or the HTTP status, with the status kept`() {
        val refused = failure { api(409, """{"ok":false,"error":"该申请已处理"}""").cancelFollowRequest("fr-1") }
        assertEquals("该申请已处理" to 409, refused.message to refused.status)
        // ok is false and error is an object rather than a string, so the message falls back to
        // the one naming the HTTP status.
        val notOk = failure { api(200, """{"ok":false,"error":{"code":1}}""").checkService("rtc") }
        assertEquals("云端请求失败（HTTP 200）" to 200, notOk.message to notOk.status)
        val html = failure { api(502, "<html>bad gateway</html>").bootstrap() }
        assertEquals("云端返回了无法解析的响应" to 502, html.message to html.status)
        // ok true with no data field counts as a missing payload, not as success.
        assertEquals("云端响应缺少业务数据", failure { api(200, """{"ok":true}""").cancelOrder("o") }.message)
        assertEquals("原生账户数据结构与当前契约不一致", failure { api(200, """{"ok":true,"data":{"token":1}}""").exchange("A".repeat(43)) }.message)
    }

    @Test
    fun `without a token or with a bad pairing code nothing is sent`() {
        // A blank token counts as none: the call fails with 401 before anything reaches the
        // transport.
        assertEquals(401, failure { api(200, "{}", token = " ").updatePreferences(NativePreferences()) }.status)
        // exchange checks the code length before sending: 5 characters against the 43 that pass
        // above.
        assertTrue(runCatching { runBlocking { api(200, "{}").exchange("short") } }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(sent.isEmpty())
    }

    @Test
    fun `uploads decode the top-level reply and a video record must match what was sent`() {
        val image = runBlocking {
            api(200, """{"ok":true,"kind":"avatar","path":"/api/images/img-1.png"}""")
                .uploadProfileImage("avatar", "image/png", byteArrayOf(1, 2, 3))
        }
        assertEquals(NativeProfileImage("avatar", "/api/images/img-1.png"), image)
        assertTrue(sent.single().contentType!!.startsWith("multipart/form-data; boundary=Quadelia-"))
        val source = NativeVideoUploadSource("a.mp4", "video/mp4", 10, { ByteArray(10).inputStream() })
        // The reply claims 9 bytes for a 10-byte source, so the upload is refused as not confirmed
        // in full.
        val short = failure {
            api(201, """{"publicId":"v-1","status":"pending_review","sizeBytes":9,"message":"ok"}""")
                .uploadVideo(source, "黄芪", "药材", "切片", {})
        }
        assertEquals("云端未确认完整的待审核视频记录", short.message)
    }
}
