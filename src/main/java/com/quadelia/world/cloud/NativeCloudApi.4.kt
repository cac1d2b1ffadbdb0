package com.quadelia.world.cloud

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NativeCloudApi(
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport,
    val baseUrl: String,
    private val json: Json
) {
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

    suspend fun publicProfile(accountId: Long): NativePublicProfile {
        // Zero and negative ids are rejected before the token is read.
        require(accountId > 0L) { "创作者账户编号必须为正整数" }

        return request(
            path = "/public-profile/$accountId",
            method = "GET",
            body = null
        )
    }

    // Sends an authenticated request to the native API and unwraps the
    // "ok"/"data"/"error" envelope of the reply.
    private suspend inline fun <reified T> request(
        path: String,
        method: String,
        body: String?
    ): T {
        // A blank token counts as missing, so the 401 is thrown before any network call.
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)

        val response = transport.execute(
            NativeHttpRequest(method, baseUrl + "/api/native" + path, token, body)
        )

        // Any reply that is not a JSON object fails here, even with a 2xx status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }

        // Success needs both a 2xx status and "ok" equal to "true"; a JSON boolean or the string
        // "true" both match. A 2xx reply with "ok" false or missing falls through to the error
        // branch.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            return runCatching { json.decodeFromJsonElement<T>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", response.status) }
        }

        // A missing or non-primitive "error" yields null, so the generic message with the HTTP
        // status is used instead.
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "云端请求失败（HTTP ${response.status}）",
            response.status
        )
    }
}
