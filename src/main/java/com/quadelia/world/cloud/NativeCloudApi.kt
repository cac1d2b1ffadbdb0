package com.quadelia.world.cloud

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NativeCloudApi(
    configuredBaseUrl: String,
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport = HttpNativeTransport(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
    val baseUrl = configuredBaseUrl.trim().trimEnd('/')

    init {
        val url = runCatching { URI(baseUrl) }.getOrElse {
            throw NativeApiException("云端 API 地址格式无效")
        }
        // A query or fragment here would swallow the appended API path, so only a bare HTTPS
        // origin or path is accepted.
        require(url.scheme == "https" && !url.host.isNullOrBlank() &&
            url.userInfo == null && url.query == null && url.fragment == null) {
            "原生账户 API 仅允许无账号密码、无查询参数的 HTTPS 地址"
        }
    }

    suspend fun exchange(code: String): NativeExchange {
        val normalized = code.trim()
        // 43 base64url characters with no padding encode exactly 32 bytes.
        require(Regex("^[A-Za-z0-9_-]{43}$").matches(normalized)) { "配对码应为 43 位 base64url 字符" }
        val body = buildJsonObject { put("code", normalized) }.toString()
        val response = transport.execute(NativeHttpRequest("POST", "$baseUrl/api/native/exchange", null, body))
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // Both JSON true and the string "true" pass this check. The server's "error" text is used
        // only when it is a primitive.
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                ?: "云端请求失败（HTTP ${response.status}）", response.status)
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeExchange>(data) }.getOrElse {
            throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
        }
    }

    suspend fun bootstrap(): NativeBootstrap {
        // A blank token counts as missing and fails with 401 before any request is sent.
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

}
