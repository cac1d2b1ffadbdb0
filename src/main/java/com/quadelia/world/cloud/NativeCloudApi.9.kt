package com.quadelia.world.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NativeCloudApi(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport = DefaultNativeTransport(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    suspend fun reviewAfterSale(
        publicId: String,
        decision: String,
        note: String?,
    ): NativeOperation =
        send<NativeOperation>(
            method = "POST",
            path = "/after-sales/$publicId/review",
            body = buildJsonObject {
                put("decision", decision)
                put("note", note)
            }.toString(),
        )
    suspend fun cancelAfterSale(publicId: String): NativeOperation =
        send<NativeOperation>(
            method = "POST",
            path = "/after-sales/$publicId/cancel",
        )
    suspend fun checkService(kind: String): NativeOperation =
        send<NativeOperation>(
            method = "POST",
            path = "/services/$kind/check",
        )

    // Sends an authenticated request to the native API and decodes the "data" field
    // of a 2xx response whose "ok" flag is true; anything else becomes a NativeApiException.
    private suspend inline fun <reified T : Any> send(
        method: String,
        path: String,
        body: String? = null,
    ): T {
        // A null or blank token fails with 401 before any request is sent.
        val token = tokenProvider()
            ?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val response = transport.execute(
            NativeHttpRequest(
                method = method,
                url = baseUrl + "/api/native" + path,
                token = token,
                body = body,
            )
        )
        // This runs before the status check, so a non-JSON or non-object body, such as an HTML
        // error page, reports a parse failure carrying its status.
        val root = try {
            json.parseToJsonElement(response.body).jsonObject
        } catch (_: Throwable) {
            throw NativeApiException("云端返回了无法解析的响应", response.status)
        }
        // Both conditions must hold: a 2xx status with "ok" missing or false still fails, and "ok"
        // must read exactly "true".
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            // A missing or non-primitive "error" falls back to the generic HTTP-status message
            // instead of throwing.
            val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
            throw NativeApiException(error ?: "云端请求失败（HTTP ${response.status}）", response.status)
        }
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return try {
            json.decodeFromJsonElement(data)
        } catch (_: Throwable) {
            throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
        }
    }

    val baseUrl: String
        get() = baseUrlProvider().trim().trimEnd('/')
}
