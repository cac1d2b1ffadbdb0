/*
 * Builds tRPC GET requests against a configured HTTPS base URL and decodes the replies into typed
 * page and detail models. Each public call passes a procedure name and a flat input map to
 * request, which wraps the map under a "json" key and URL-encodes it as the input parameter. It
 * sends the session token from tokenProvider and unwraps result.data.json before decoding. Missing
 * configuration, unparseable bodies and mismatched data all surface as CloudApiException.
 */
package com.quadelia.world.cloud

import java.net.URI
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Drops null-valued pairs, so optional fields are left out of the request instead of being sent as
 * null.
 */
internal fun mapOfNotNull(vararg pairs: Pair<String, Any?>): Map<String, Any> =
  pairs.filterNot { it.second == null }.associate { it.first to it.second!! }

/**
 * On duplicate keys the right-hand map wins, and insertion order keeps the receiver's keys first.
 */
internal operator fun Map<String, Any>.plus(other: Map<String, Any>): Map<String, Any> =
  LinkedHashMap(this).apply { putAll(other) }

class CloudApi(
    configuredBaseUrl: String,
    private val transport: CloudTransport = HttpCloudTransport(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
    private val tokenProvider: () -> String? = { CloudSessionStore.token },
) {
    // A blank or slash-only value trims to an empty string, which leaves the client unconfigured
    // rather than failing.
    val baseUrl = configuredBaseUrl.trim().trimEnd('/')
    val isConfigured = baseUrl.isNotEmpty()

    init {
        if (isConfigured) {
            // Only a configured URL is checked: a syntax error from the URI constructor becomes
            // CloudApiException, while a failed rule below throws IllegalArgumentException.
            val uri = runCatching { URI(baseUrl) }.getOrElse { throw CloudApiException("云端 API 地址格式无效") }
            require(
                uri.scheme == "https" &&
                    !uri.host.isNullOrBlank() &&
                    uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null,
            ) { "云端 API 仅允许无账号密码、无查询参数的 HTTPS 地址" }
        }
    }

    suspend fun published(cursor: String? = null): CloudVideoPage =
        request("video.published", pageInput(cursor))

    suspend fun search(query: String, scope: String, cursor: String? = null): CloudVideoPage {
        require(scope in VIDEO_SEARCH_SCOPES) { "不支持的云端搜索范围" }
        return request("video.search", pageInput(cursor) + mapOf("query" to query.trim(), "scope" to scope))
    }

    suspend fun creator(accountId: Long, cursor: String? = null): CloudCreatorPage =
        request("video.creator", pageInput(cursor) + mapOf("accountId" to accountId))

    suspend fun evidence(videoPublicId: String): CloudEvidenceResponse =
        request("evidence.detail", mapOf("videoPublicId" to videoPublicId))

    suspend fun knowledge(kind: String? = null, cursor: String? = null): CloudKnowledgePage =
        request("knowledge.list", pageInput(cursor) + mapOfNotNull("kind" to kind))

    suspend fun knowledgeDetail(publicId: String, versionNumber: Int? = null): CloudKnowledgeDetail =
        request(
            "knowledge.detail",
            mapOfNotNull("publicId" to publicId, "versionNumber" to versionNumber)
        )

    suspend fun procurementOpen(query: String? = null, cursor: String? = null): CloudProcurementPage =
        request("procurement.open", pageInput(cursor) + mapOfNotNull("query" to query?.trim()?.ifBlank { null }))

    suspend fun procurementDetail(publicId: String): CloudProcurementDetail =
        request("procurement.detail", mapOf("publicId" to publicId))

    fun mediaUrl(path: String): String {
        require(path.startsWith("/api/videos/")) { "媒体路径必须来自本站视频 API" }
        return URI("$baseUrl/").resolve(path).toString()
    }

    internal fun sessionToken(): String? = tokenProvider()?.takeIf { it.isNotBlank() }

    // Every page asks for 10 items going forward, and a blank cursor is dropped so the first page
    // is fetched.
    private fun pageInput(cursor: String?): Map<String, Any?> =
        mapOfNotNull(
            "limit" to 10,
            "direction" to "forward",
            "cursor" to cursor?.takeIf { it.isNotBlank() },
        )

    private suspend inline fun <reified T> request(procedure: String, input: Map<String, Any?>): T {
        if (!isConfigured) throw CloudApiException("尚未配置公网 API 地址，无法读取云端数据")
        val wireInput = buildJsonObject {
            put("json", buildJsonObject {
                input.forEach { (key, value) ->
                    when (value) {
                        // Maps built with plain mapOf may still hold nulls, so they are skipped
                        // here too.
                        null -> Unit
                        is String -> put(key, value)
                        is Int -> put(key, value)
                        is Long -> put(key, value)
                        is Boolean -> put(key, value)
                        else -> throw CloudApiException("不支持的请求字段类型")
                    }
                }
            })
        }
        // For published() with no cursor this encodes {"json":{"limit":10,"direction":"forward"}}.
        val encoded = URLEncoder.encode(wireInput.toString(), Charsets.UTF_8.name())
        val response = transport.get(baseUrl + "/api/trpc/" + procedure + "?input=" + encoded, sessionToken())
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw CloudApiException("云端返回了无法解析的响应") }
        if (response.status !in 200..299) {
            val message = runCatching {
                val error = root.getValue("error").jsonObject
                // Looks for the message under error.json.message first, then error.message, and
                // falls back to the HTTP status if neither exists.
                error["json"]?.jsonObject?.get("message")?.jsonPrimitive?.content
                    ?: error["message"]?.jsonPrimitive?.content
            }.getOrNull()
            throw CloudApiException(message ?: "云端请求失败（HTTP ${response.status}）")
        }

        val envelope = runCatching {
            // The payload must sit at result.data.json, and any missing level becomes
            // CloudApiException.
            val result = (root["result"] ?: root.jsonArray.first()).jsonObject
            result.getValue("data").jsonObject.getValue("json")
        }.getOrElse { throw CloudApiException("云端响应缺少 tRPC superjson 数据层") }

        // With the default Json, extra server fields are ignored, but a missing required field
        // still fails decoding.
        return runCatching { json.decodeFromJsonElement<T>(envelope) }
            .getOrElse { throw CloudApiException("云端数据结构与当前原生契约不一致") }
    }

    companion object {
        /**
         * search rejects any scope outside this list before sending.
         */
        val VIDEO_SEARCH_SCOPES: List<String> =
            listOf("all", "herb", "creator", "caption", "category")

    }
}
