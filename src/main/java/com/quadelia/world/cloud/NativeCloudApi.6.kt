package com.quadelia.world.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Every call needs a non-blank token and expects a JSON object envelope with "ok", "data" and
 * "error". Each failure is thrown as NativeApiException with the HTTP status, or with 401 when
 * there is no token.
 */
class NativeCloudApi(
    val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport = NativeDeploymentToolbox,
    private val json: Json = Json {
        /**
         * Extra response fields are ignored, so fields added on the server side do not break
         * decoding.
         */
        ignoreUnknownKeys = true
        /**
         * Null input fields are left out of request bodies rather than sent as explicit nulls.
         */
        explicitNulls = false
    },
) {
    suspend fun cancelFollowRequest(publicId: String): NativeOperation {
        val path = "/follow-requests/$publicId/cancel"
        // A missing or blank token means there is no usable session on this device
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        // Cancel sends no body; only the path identifies the request.
        val response = transport.execute(
            NativeHttpRequest("POST", "$baseUrl/api/native$path", token, null),
        )
        // An empty or non-object body fails here, even with a 2xx status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse {
                throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status)
            }
        // Success needs both a 2xx status and ok true. A 2xx with ok false or missing takes the
        // error path below. A JSON string "true" also matches, since content drops the quotes.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse {
                    throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status)
                }
        }
        // getValue throws on a missing key, so a missing or non-primitive error falls back to the
        // generic message with the status.
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    suspend fun createLive(input: NativeLiveInput): NativeOperation {
        // The input is encoded before the token check, so an encoding failure is thrown before the
        // missing-session error.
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
}
