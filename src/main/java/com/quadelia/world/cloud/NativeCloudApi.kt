/*
 * Wraps a JSON-over-HTTPS cloud account API and declares the serializable models that describe
 * world, market, live and player snapshots. Most calls follow the same path: validate arguments,
 * read a bearer token from tokenProvider, build a NativeHttpRequest against baseUrl, run it
 * through transport, parse the body as a JSON object, require a 2xx status plus an "ok" flag of
 * true, and decode the "data" member into the result type. Any failure along that path becomes a
 * NativeApiException carrying the HTTP status. The only state shared across calls is the validated
 * baseUrl and the lenient json instance, so calls can run in any order once a non-blank token is
 * available.
 */
package com.quadelia.world.cloud

import com.quadelia.world.BuildConfig
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A missing "note" key decodes as an empty string, so events without notes still parse.
 */
@Serializable
data class NativeTimelineEvent(
    val id: String,
    val timestamp: Long,
    val kind: String,
    val label: String,
    val note: String = "",
)

/**
 * Here savings is nullable and defaults to null when absent, unlike NativePlayerSummary where the
 * server must always send it.
 */
@Serializable
data class NativeSideSummary(
    val id: String,
    val name: String,
    val role: String,
    val score: Double,
    val capital: Double,
    val savings: Double? = null,
    val gold: Double,
    val bonds: Int,
)

/**
 * Every field is required, so a stranger without nested qualities fails the whole decode of the
 * enclosing world.
 */
@Serializable
data class NativeStranger(
    val id: String,
    val name: String,
    val role: String,
    val faction: String,
    val qualities: NativeQualities,
)

/**
 * When a message omits the flags, it decodes as not a buy (buy = false) and as shown in the live
 * view (includedInLive = true).
 */
@Serializable
data class NativeLiveMessage(
    val id: String,
    val sender: String,
    val text: String,
    val createdAt: Long,
    val buy: Boolean = false,
    val includedInLive: Boolean = true,
)

/**
 * The messages and trace lists are required, while market, me and marketDate may be absent.
 * myStocks falls back to an empty list, so callers can iterate it without a null check.
 */
@Serializable
data class NativeLiveSnapshot(
    val id: String,
    val state: String,
    val rules: String,
    val marketDate: String? = null,
    val openedAt: Long,
    val liveTick: Int,
    val messages: List<NativeLiveMessage>,
    val trace: List<NativeTimelineEvent>,
    val market: NativeMarket? = null,
    val me: NativePlayerSummary? = null,
    val myStocks: List<NativeFirmSnapshot> = emptyList(),
)

/**
 * All six fields are required, so any missing numeric field makes decoding of the containing
 * snapshot fail.
 */
@Serializable
data class NativeFirmSnapshot(
    val stock: Int,
    val revenue: Double,
    val orderAmount: Double,
    val settledAmount: Double,
    val cost: Double,
    val buffer: Double,
)

/**
 * If the keys are missing, origin decodes as "village" and personality as 7. The id fields
 * chronicleId and clientId are optional, but publicId is required.
 */
@Serializable
data class NativePlayerSummary(
    val id: String,
    val publicId: String,
    val chronicleId: String? = null,
    val clientId: String? = null,
    val name: String,
    val role: String,
    val origin: String = "village",
    val age: Int,
    val alive: Boolean,
    val score: Double,
    val qualities: NativeQualities,
    val capital: Double,
    val savings: Double,
    val shares: Int,
    val personality: Int = 7,
)

/**
 * rent is nullable yet defaults to a fresh NativeRent(). An absent key therefore yields a
 * default-constructed value, while an explicit JSON null yields null.
 */
@Serializable
data class NativeWorld(
    val id: String,
    val ownerId: String,
    val ownerPublicId: String,
    val chronicleId: String,
    val schemaVersion: Int,
    val state: String,
    val tick: Int,
    val player: NativePlayerSummary,
    val nativePlayer: NativePlayerSnapshot? = null,
    val strangers: List<NativeStranger>,
    val sides: List<NativeSideSummary>,
    val market: NativeMarket? = null,
    val liveStudio: NativeLiveSnapshot? = null,
    val rent: NativeRent? = NativeRent(),
    val appointments: List<NativeAppointment> = emptyList(),
)

/**
 * Decodes the session record; the unit of tokenExpiresAt is not fixed by this code.
 */
@Serializable
data class NativeSession(
    val id: String,
    val accountId: String,
    val tokenExpiresAt: Long,
)

/**
 * Models a response that carries only an "error" string, the same member that the request methods
 * read directly from the envelope.
 */
@Serializable
data class NativeApiError(val error: String)

/**
 * tokenProvider is invoked on every authenticated call rather than cached, so a token stored or
 * cleared elsewhere takes effect on the next request. The default json ignores unknown keys, so
 * the server may add fields without breaking decoding.
 */
class NativeCloudApi(
    configuredBaseUrl: String = BuildConfig.NATIVE_CLOUD_BASE_URL.trimEnd('/'),
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport = HttpNativeTransport(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
    val baseUrl = configuredBaseUrl.trim().trimEnd('/')

    // Runs at construction, so a bad address fails fast instead of on the first request.
    init {
        // A string that java.net.URI cannot parse surfaces as NativeApiException without a status.
        // Every other rejection below is an IllegalArgumentException from require.
        val url = runCatching { URI(baseUrl) }.getOrElse {
            throw NativeApiException("云端 API 地址格式无效")
        }
        require(url.scheme == "https" && !url.host.isNullOrBlank() &&
            url.userInfo == null && url.query == null && url.fragment == null) {
            "原生账户 API 仅允许无账号密码、无查询参数的 HTTPS 地址"
        }
    }

    // This is the only network call here that sends no bearer token: it trades a pairing code for
    // a NativeExchange decoded from "data".
    suspend fun exchange(code: String): NativeExchange {
        val normalized = code.trim()
        // Accepts exactly 43 characters from the base64url alphabet after trimming, so padding "="
        // or a 44-character code is rejected. A failure throws IllegalArgumentException, not
        // NativeApiException, so callers must handle both.
        require(Regex("^[A-Za-z0-9_-]{43}$").matches(normalized)) { "配对码应为 43 位 base64url 字符" }
        val body = buildJsonObject { put("code", normalized) }.toString()
        val response = transport.execute(NativeHttpRequest("POST", "$baseUrl/api/native/exchange", null, body))
        // A body that is not JSON, or is JSON but not an object (for example a bare array or an
        // HTML error page), maps to the same exception with the response status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // The body must satisfy both tests. A 200 response with "ok": false is still an error, and
        // a 500 response with "ok": true is also rejected. The content comparison accepts both the
        // literal true and the string "true".
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            // Uses the server's "error" text when it is a primitive. If it is missing or
            // structured, the lookup throws inside runCatching and a generic message with the HTTP
            // status is used instead.
            throw NativeApiException(runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                ?: "云端请求失败（HTTP ${response.status}）", response.status)
        }
        // An ok envelope without "data" is treated as a failure rather than decoded as empty.
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        // Any mismatch between "data" and NativeExchange (missing required field, wrong type)
        // becomes a contract exception that keeps the status.
        return runCatching { json.decodeFromJsonElement<NativeExchange>(data) }.getOrElse {
            throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
        }
    }

    // Fails with status 401 before any network traffic when the provider returns null or a blank
    // string.
    suspend fun bootstrap(): NativeBootstrap {
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val response = transport.execute(NativeHttpRequest("GET", "$baseUrl/api/native/bootstrap", token, null))
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                ?: "云端请求失败（HTTP ${response.status}）", response.status)
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeBootstrap>(data) }.getOrElse {
            throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
        }
    }

    // The JSON body is built before the token check, but nothing is sent until a token is present.
    // On success the profile returned by the server replaces the caller's copy.
    suspend fun updateProfile(profile: NativeAccountProfile): NativeAccountProfile {
        val body = buildJsonObject {
            put("name", profile.name); put("handle", profile.handle); put("bio", profile.bio)
            put("gender", profile.gender); put("birthDate", profile.birthDate)
            put("region", profile.region)
        }.toString()
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val response = transport.execute(NativeHttpRequest("PATCH", "$baseUrl/api/native/profile", token, body))
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // The check is inverted compared with exchange, but the outcome is identical: only 2xx
        // with ok true reaches decoding, and everything else falls through to the error throw
        // below.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            return runCatching { json.decodeFromJsonElement(NativeAccountProfile.serializer(), data) }.getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
        }
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${response.status}）", response.status)
    }

    // kind is checked against two literal values because it is placed directly into both the URL
    // path and the multipart filename.
    suspend fun uploadProfileImage(kind: String, mimeType: String, bytes: ByteArray): NativeProfileImage {
        require(kind == "avatar" || kind == "cover") { "资料图片类型无效" }
        // The extension is derived only from the declared MIME type, not from the bytes. An
        // unsupported type throws with a locally chosen status of 400, without contacting the
        // server.
        val extension = when (mimeType) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> throw NativeApiException("仅支持 JPG、PNG 或 WebP 图片", 400)
        }
        // Requires 1 to 5_242_880 bytes, which is 5 × 1024 × 1024. An empty array or one byte more
        // than 5 MiB is rejected before the token is read.
        require(bytes.isNotEmpty() && bytes.size <= 5_242_880) { "图片需为 1 字节至 5MB" }
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        // Multipart body with a single "file" part
        val boundary = "Quadelia-${UUID.randomUUID()}"
        // Presizes the buffer with 512 bytes of headroom for the part header and closing
        // delimiter, avoiding a regrow copy of a large image.
        val payload = ByteArrayOutputStream(bytes.size + 512)
        // The part header must end with a blank line (CRLF CRLF) before the raw bytes begin. For
        // kind "avatar" with PNG the filename becomes "avatar.png".
        payload.write(
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$kind.$extension\"\r\nContent-Type: $mimeType\r\n\r\n"
                .toByteArray(Charsets.UTF_8),
        )
        payload.write(bytes)
        // The closing delimiter adds "--" after the boundary; without it the server cannot tell
        // where the form ends.
        payload.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        // Uses binaryBody and an explicit content type that carries the boundary, unlike the JSON
        // calls that pass a string body positionally.
        val request = NativeHttpRequest(
            method = "POST", url = "$baseUrl/api/account/image/$kind", bearerToken = token,
            binaryBody = payload.toByteArray(), contentType = "multipart/form-data; boundary=$boundary",
        )
        val response = transport.execute(request)
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
            throw NativeApiException(error ?: "图片上传失败（HTTP ${response.status}）", response.status)
        }
        // Decodes from the root object rather than from "data", so NativeProfileImage's fields are
        // expected at the top level beside "ok".
        return runCatching { json.decodeFromJsonElement(NativeProfileImage.serializer(), root) }.getOrElse {
            throw NativeApiException("资料图片响应与当前契约不一致", response.status)
        }
    }

    /** Uploads a video as multipart form data; the cloud must confirm a pending-review record of the same size. */
    suspend fun uploadVideo(
        source: NativeVideoUploadSource,
        herbName: String,
        category: String,
        caption: String,
        onProgress: (Int) -> Unit,
    ): NativeVideoUploadResult {
        // Checked against NATIVE_VIDEO_MAX_BYTES before anything else, so a zero-length or
        // oversized source is rejected without contacting the server.
        require(source.sizeBytes in 1..NATIVE_VIDEO_MAX_BYTES) { "视频需为1字节至100MB" }
        // nativeVideoExtension returning an empty string marks an unsupported MIME type. This
        // require has no message, so the caller sees the library's default "Failed requirement."
        // text.
        require(nativeVideoExtension(source.mimeType).isNotEmpty())
        // All three text fields are trimmed before their limits are checked, so "  a  " counts as
        // one character and whitespace-only input fails.
        val name = herbName.trim(); val cat = category.trim(); val body = caption.trim()
        // Lengths are counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
        // uses two of the 80.
        require(name.length in 1..80) { "主题需为1—80个字符" }
        require(cat.length in 1..80) { "分类需为1—80个字符" }
        require(body.length in 1..120) { "文案需为1—120个字符" }
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请先在“真实云端”配对", 401)
        val boundary = "Quadelia-${UUID.randomUUID()}"
        // Keeps the caller's base name but forces the extension from the MIME type. For example,
        // "clip.mov" becomes "clip." plus that extension, and a name with no dot keeps the whole
        // name before the new extension.
        val fileName = source.fileName.substringBeforeLast('.') + "." + nativeVideoExtension(source.mimeType)
        // The body is streamed rather than buffered, with the three text fields in a fixed order.
        // onProgress is handed to the streaming body, so its calls happen during the upload, not
        // after it.
        val multipart = NativeMultipartStreamingBody(
            boundary = boundary,
            fields = listOf("herbName" to name, "category" to cat, "caption" to body),
            source = source.copy(fileName = fileName),
            onProgress = onProgress,
        )
        val res = transport.execute(NativeHttpRequest(
            method = "POST",
            url = "$baseUrl/api/videos/upload",
            bearerToken = token,
            streamingBody = multipart,
            contentType = "multipart/form-data; boundary=$boundary",
        ))
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        // Unlike the other calls, success here depends only on the status; the "ok" flag is not
        // checked. The confirmation check below takes its place.
        if (res.status !in 200..299) {
            val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
            throw NativeApiException(error ?: "视频上传失败（HTTP ${res.status}）", res.status)
        }
        // Decodes from the root object, so NativeVideoUploadResult's fields must sit at the top
        // level of the response.
        val result = runCatching {
            json.decodeFromJsonElement<NativeVideoUploadResult>(root)
        }.getOrElse { throw NativeApiException("视频上传响应与当前契约不一致", res.status) }
        // Even a 2xx response is rejected unless it reports a non-blank publicId, the status
        // "pending_review" and a size equal to the local sizeBytes. For example, a stored size of
        // 99 bytes for a 100-byte source throws, which catches a truncated upload.
        if (result.publicId.isBlank() || result.status != "pending_review" || result.sizeBytes != source.sizeBytes) {
            throw NativeApiException("云端未确认完整的待审核视频记录", res.status)
        }
        return result
    }

    /** Removes the requested profile image (avatar or cover). */
    suspend fun removeProfileImage(kind: String): NativeOperation {
        // Uses the same two-value whitelist as uploads, because kind becomes the last path
        // segment. Note the route differs from the upload route.
        require(kind == "avatar" || kind == "cover") { "资料图片类型无效" }
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val res = transport.execute(NativeHttpRequest("DELETE", "$baseUrl/api/native/profile-image/$kind", token, null))
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        // Success requires a 2xx status and "ok": true; otherwise the server's error text is used if present.
        if (res.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", res.status)
            return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", res.status) }
        }
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${res.status}）", res.status)
    }

    /** Sends the content privacy values to the cloud and returns the stored privacy state. */
    suspend fun updatePrivacy(privacy: NativeContentPrivacyValues): NativeContentPrivacy {
        // Serialized with the shared json instance. With explicitNulls = false, null properties
        // are left out of the body, and with the library's default encodeDefaults = false,
        // properties equal to their defaults are also omitted.
        val body = json.encodeToJsonElement(NativeContentPrivacyValues.serializer(), privacy).jsonObject.toString()
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val res = transport.execute(NativeHttpRequest("PATCH", "$baseUrl/api/native/privacy", token, body))
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        if (res.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", res.status)
            return runCatching { json.decodeFromJsonElement<NativeContentPrivacy>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", res.status) }
        }
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${res.status}）", res.status)
    }

    // Same encoding rules as updatePrivacy: nulls and default-valued properties are left out. The
    // request helper turns "/preferences" into "$baseUrl/api/native/preferences".
    suspend fun updatePreferences(preferences: NativePreferences): NativePreferences {
        val body = json.encodeToJsonElement(
            NativePreferences.serializer(),
            preferences
        ).jsonObject.toString()

        return request(
            path = "/preferences",
            method = "PATCH",
            body = body
        )
    }

    // Sends {"publicIds": [...]} as a JSON array. An empty list is still sent as [] rather than
    // skipped locally.
    suspend fun markNotificationsRead(publicIds: List<String>): NativeOperation {
        val body = buildJsonObject {
            put(
                "publicIds",
                json.encodeToJsonElement(
                    ListSerializer(String.serializer()),
                    publicIds
                )
            )
        }.toString()

        return request(
            path = "/notifications/read",
            method = "POST",
            body = body
        )
    }

    // A zero or negative id throws IllegalArgumentException before any request. The GET carries no
    // body.
    suspend fun publicProfile(accountId: Long): NativePublicProfile {
        require(accountId > 0L) { "创作者账户编号必须为正整数" }

        return request(
            path = "/public-profile/$accountId",
            method = "GET",
            body = null
        )
    }

    // Follows the same steps as the request helper, written out inline, and sends accountId as a
    // JSON number.
    suspend fun requestFollow(accountId: Long): NativeOperation {
        require(accountId > 0L) { "\u521b\u4f5c\u8005\u8d26\u6237\u7f16\u53f7\u5fc5\u987b\u4e3a\u6b63\u6574\u6570" }
        val body = buildJsonObject { put("accountId", accountId) }.toString()
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("POST", "$baseUrl/api/native/follow", token, body)
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status) }
        // Success needs a 2xx status and an envelope with ok == true carrying the data.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse { throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status) }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // The account id travels in the path of a DELETE with no body, after the same positive-id
    // check as requestFollow.
    suspend fun unfollow(accountId: Long): NativeOperation {
        require(accountId > 0L) { "\u521b\u4f5c\u8005\u8d26\u6237\u7f16\u53f7\u5fc5\u987b\u4e3a\u6b63\u6574\u6570" }
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("DELETE", "$baseUrl/api/native/follow/$accountId", token, null)
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status) }
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse { throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status) }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // accept is sent as a JSON boolean, and the publicId is concatenated into the path segment
    // between "/follow-requests/" and "/respond".
    suspend fun respondFollow(publicId: String, accept: Boolean): NativeOperation {
        val path = "/follow-requests/" + publicId + "/respond"
        val body = buildJsonObject { put("accept", accept) }.toString()
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("POST", baseUrl + "/api/native" + path, token, body)
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status) }
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse { throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status) }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // Posts with a null body, so the server identifies the request only from the publicId in the
    // path.
    suspend fun cancelFollowRequest(publicId: String): NativeOperation {
        val path = "/follow-requests/$publicId/cancel"
        // A missing or blank token means there is no usable session on this device
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("POST", "$baseUrl/api/native$path", token, null),
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse {
                throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status)
            }
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse {
                    throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status)
                }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // The input is encoded with the shared json instance, so null and default-valued properties
    // are dropped from the body.
    suspend fun createLive(input: NativeLiveInput): NativeOperation {
        val body = json.encodeToJsonElement(NativeLiveInput.serializer(), input).jsonObject.toString()
        val path = "/live"
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("POST", "$baseUrl/api/native$path", token, body),
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse {
                throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status)
            }
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse {
                    throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status)
                }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // Sends the same encoded input shape as createLive but with PATCH against the live item's
    // path.
    suspend fun updateLive(publicId: String, input: NativeLiveInput): NativeOperation {
        val path = "/live/$publicId"
        val body = json.encodeToJsonElement(NativeLiveInput.serializer(), input).jsonObject.toString()
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("PATCH", "$baseUrl/api/native$path", token, body),
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse {
                throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status)
            }
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse {
                    throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status)
                }
        }
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    // Arguments are positional here, so method comes first and path second, matching the helper's
    // parameter order. No body is sent.
    suspend fun cancelLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/cancel")
    }

    // Posts to the start action of the live item through the shared helper, with no body.
    suspend fun startLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/start")
    }

    // Posts to the end action of the live item through the shared helper, with no body.
    suspend fun endLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/end")
    }

    /** 从一条合作创建订单 `POST /api/native/orders/from-collaboration`。 */
    suspend fun createOrder(collaborationPublicId: String): NativeOperation {
        val createRequest = buildJsonObject {
            put("collaborationPublicId", collaborationPublicId)
        }.toString()
        // The token is resolved while building the request argument. A missing token therefore
        // throws after the body is built but before transport.execute runs.
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/orders/from-collaboration",
                bearerToken = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                jsonBody = createRequest,
            )
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(
                runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                    ?: "云端请求失败（HTTP ${response.status}）",
                response.status,
            )
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
            .getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
    }

    /** 取消订单 `POST /api/native/orders/:publicId/cancel`。 */
    suspend fun cancelOrder(publicId: String): NativeOperation {
        // Sends jsonBody = null, so the order is identified only by the publicId in the URL.
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/orders/$publicId/cancel",
                bearerToken = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                jsonBody = null,
            )
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(
                runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                    ?: "云端请求失败（HTTP ${response.status}）",
                response.status,
            )
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
            .getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
    }

    /** 申请售后 `POST /api/native/after-sales`。 */
    suspend fun requestAfterSale(
        orderPublicId: String,
        reason: String,
        detail: String,
    ): NativeOperation {
        // The order id goes under the key "publicId", and kind is always the literal "other",
        // whatever the reason text says.
        val request = buildJsonObject {
            put("publicId", orderPublicId)
            put("kind", "other")
            put("reason", reason)
            put("detail", detail)
        }.toString()
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/after-sales",
                bearerToken = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                jsonBody = request,
            )
        )
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(
                runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                    ?: "云端请求失败（HTTP ${response.status}）",
                response.status,
            )
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
            .getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
    }

    // A null note is written as an explicit JSON null. buildJsonObject is not affected by the
    // instance's explicitNulls setting, so the key is always present.
    suspend fun reviewAfterSale(
        publicId: String,
        decision: String,
        note: String?,
    ): NativeOperation =
        request<NativeOperation>(
            method = "POST",
            path = "/after-sales/$publicId/review",
            body = buildJsonObject {
                put("decision", decision)
                put("note", note)
            }.toString(),
        )
    // Posts to the cancel action for the after-sale item through the helper, with no body.
    suspend fun cancelAfterSale(publicId: String): NativeOperation =
        request<NativeOperation>(
            method = "POST",
            path = "/after-sales/$publicId/cancel",
        )
    // kind is inserted as a path segment without the whitelist used for profile images.
    suspend fun checkService(kind: String): NativeOperation =
        request<NativeOperation>(
            method = "POST",
            path = "/services/$kind/check",
        )

    // Decodes "data" as a raw JsonObject, so a logout response whose data is an array or primitive
    // fails as a contract mismatch. No local token is cleared here.
    suspend fun logout(): JsonObject =
        request("POST", "/logout")

    // Sends a request to the native API and decodes the "data" field of an ok response;
    // any other response is turned into a NativeApiException.
    private suspend inline fun <reified T> request(
        method: String,
        path: String,
        body: String? = null,
        authenticated: Boolean = true,
    ): T {
        // With authenticated = false, no token is read and the request goes out without a bearer
        // header.
        val token = if (authenticated) {
            tokenProvider()?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        // A missing or blank token throws 401 before any network call, the same rule as the inline
        // variants above.
        if (authenticated && token == null) {
            throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        }
        // path is appended after "/api/native", so it must start with "/".
        val response = transport.execute(
            NativeHttpRequest(method, "$baseUrl/api/native$path", token, body)
        )
        // Catches any parse failure, including JSON that is valid but not an object, and reports
        // it with the response status.
        val root = try {
            json.parseToJsonElement(response.body).jsonObject
        } catch (_: Throwable) {
            throw NativeApiException("云端返回了无法解析的响应", response.status)
        }

        // Success again needs both a 2xx status and "ok" equal to true. Any other combination
        // falls through to the error branch.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            return try {
                // Decoding uses the instance's lenient settings, so extra keys in "data" are
                // ignored but missing required ones fail.
                json.decodeFromJsonElement<T>(data)
            } catch (_: Throwable) {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
        }

        // The server's "error" text wins when it is a primitive. Otherwise the message falls back
        // to one that embeds the HTTP status, which for a 2xx response with ok false is the
        // success code.
        val message = runCatching {
            root.getValue("error").jsonPrimitive.content
        }.getOrNull() ?: "云端请求失败（HTTP ${response.status}）"
        throw NativeApiException(message, response.status)
    }
}
