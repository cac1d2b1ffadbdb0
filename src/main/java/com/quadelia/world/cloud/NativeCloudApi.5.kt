package com.quadelia.world.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NativeCloudApi(
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport,
    private val json: Json,
) {
    suspend fun requestFollow(accountId: Long): NativeOperation {
        // Zero and negative ids throw IllegalArgumentException, not NativeApiException, and no
        // request is made.
        require(accountId > 0L) { "\u521b\u4f5c\u8005\u8d26\u6237\u7f16\u53f7\u5fc5\u987b\u4e3a\u6b63\u6574\u6570" }
        val body = buildJsonObject { put("accountId", accountId) }.toString()
        // A null or blank token is reported as 401 before any request is sent.
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("POST", baseUrl + "/api/native" + "/follow", token, body)
        )
        // The body is parsed before the status is checked, so an error reply can still supply its
        // own message. A body that is not valid JSON or not an object fails here with the response
        // status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("\u4e91\u7aef\u8fd4\u56de\u4e86\u65e0\u6cd5\u89e3\u6790\u7684\u54cd\u5e94", response.status) }
        // Success needs a 2xx status and an envelope with ok == true carrying the data.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            // Only an absent key fails here; an explicit JSON null passes and then fails to decode
            // below.
            val data = root["data"]
                ?: throw NativeApiException("\u4e91\u7aef\u54cd\u5e94\u7f3a\u5c11\u4e1a\u52a1\u6570\u636e", response.status)
            // Decode failures become NativeApiException with the response status, so callers see
            // only that exception type for bad replies.
            return runCatching { json.decodeFromJsonElement(NativeOperation.serializer(), data) }
                .getOrElse { throw NativeApiException("\u539f\u751f\u8d26\u6237\u6570\u636e\u7ed3\u6784\u4e0e\u5f53\u524d\u5951\u7ea6\u4e0d\u4e00\u81f4", response.status) }
        }
        // Reached on non-2xx replies and on 2xx replies whose ok is not "true". A missing or
        // non-primitive error field yields null, and the fallback message includes the HTTP
        // status.
        val message = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message ?: "\u4e91\u7aef\u8bf7\u6c42\u5931\u8d25\uff08HTTP ${response.status}\uff09",
            response.status,
        )
    }

    suspend fun unfollow(accountId: Long): NativeOperation {
        require(accountId > 0L) { "\u521b\u4f5c\u8005\u8d26\u6237\u7f16\u53f7\u5fc5\u987b\u4e3a\u6b63\u6574\u6570" }
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("\u672c\u673a\u6ca1\u6709\u6709\u6548\u539f\u751f\u4e91\u7aef\u4f1a\u8bdd\uff0c\u8bf7\u91cd\u65b0\u914d\u5bf9", 401)
        val response = transport.execute(
            NativeHttpRequest("DELETE", baseUrl + "/api/native" + "/follow/" + accountId, token, null)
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
}
