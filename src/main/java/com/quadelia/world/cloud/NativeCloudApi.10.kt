package com.quadelia.world.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NativeCloudApi(
    val baseUrl: String,
    private val transport: NativeTransport,
    private val tokenProvider: () -> String?,
) {
    private val json = Json {
        // Extra server fields are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        explicitNulls = false
    }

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
        val token = if (authenticated) {
            // A blank token counts as missing, so the 401 is thrown without sending a request.
            tokenProvider()?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        if (authenticated && token == null) {
            throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        }
        val response = transport.execute(
            NativeHttpRequest(method, "$baseUrl/api/native$path", token, body)
        )
        val root = try {
            // A valid JSON body that is not an object also lands in this parse error.
            json.parseToJsonElement(response.body).jsonObject
        } catch (_: Throwable) {
            throw NativeApiException("云端返回了无法解析的响应", response.status)
        }

        // Both a 2xx status and ok equal to true are required; the content check also accepts ok
        // sent as the string "true".
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            return try {
                json.decodeFromJsonElement<T>(data)
            } catch (_: Throwable) {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
        }

        // If error is absent or not a primitive, the message falls back to one naming the HTTP
        // status.
        val message = runCatching {
            root.getValue("error").jsonPrimitive.content
        }.getOrNull() ?: "云端请求失败（HTTP ${response.status}）"
        throw NativeApiException(message, response.status)
    }
}
