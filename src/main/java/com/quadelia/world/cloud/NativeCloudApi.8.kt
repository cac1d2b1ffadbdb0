package com.quadelia.world.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NativeCloudApi(
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport,
) {
    /**
     * Unknown server fields are skipped. With explicitNulls off, absent nullable fields decode as
     * null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** 从一条合作创建订单 `POST /api/native/orders/from-collaboration`。 */
    suspend fun createOrder(collaborationPublicId: String): NativeOperation {
        val createRequest = kotlinx.serialization.json.buildJsonObject {
            put("collaborationPublicId", collaborationPublicId)
        }.toString()
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/orders/from-collaboration",
                authorization = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                body = createRequest,
            )
        )
        // The body is parsed before the status is checked, so a non-JSON error body reports the
        // parse failure, still carrying the HTTP status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // Success needs a 2xx status and "ok" whose content is "true", so a JSON true and the
        // string "true" both count. A 2xx reply without it still throws.
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            throw NativeApiException(
                runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
                    ?: "云端请求失败（HTTP ${response.status}）",
                response.status,
            )
        }
        // A present JSON null passes this check and then fails decoding below as a contract
        // mismatch.
        val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
        return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
            .getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
    }

    /** 取消订单 `POST /api/native/orders/:publicId/cancel`。 */
    suspend fun cancelOrder(publicId: String): NativeOperation {
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/orders/$publicId/cancel",
                authorization = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                body = null,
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
        val request = kotlinx.serialization.json.buildJsonObject {
            put("publicId", orderPublicId)
            // Every request sent from here uses kind "other"; only reason and detail vary.
            put("kind", "other")
            put("reason", reason)
            put("detail", detail)
        }.toString()
        val response = transport.execute(
            NativeHttpRequest(
                method = "POST",
                url = "$baseUrl/api/native/after-sales",
                authorization = tokenProvider()?.takeIf { it.isNotBlank() }
                    ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401),
                body = request,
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

}
