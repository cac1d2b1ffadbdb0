package com.quadelia.world.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class NativeTimelineEvent(
    val id: String,
    val timestamp: Long,
    val kind: String,
    val label: String,
    val note: String = "",
)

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

@Serializable
data class NativeStranger(
    val id: String,
    val name: String,
    val role: String,
    val faction: String,
    val qualities: NativeQualities,
)

@Serializable
data class NativeLiveMessage(
    val id: String,
    val sender: String,
    val text: String,
    val createdAt: Long,
    val buy: Boolean = false,
    val includedInLive: Boolean = true,
)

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

@Serializable
data class NativeFirmSnapshot(
    val stock: Int,
    val revenue: Double,
    val orderAmount: Double,
    val settledAmount: Double,
    val cost: Double,
    val buffer: Double,
)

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

@Serializable
data class NativeSession(
    val id: String,
    val accountId: String,
    val tokenExpiresAt: Long,
)

@Serializable
data class NativeApiError(val error: String)

class NativeCloudApi(
    val baseUrl: String = BuildConfig.NATIVE_CLOUD_BASE_URL.trimEnd('/'),
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport,
) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    suspend fun cancelLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/cancel")
    }

    suspend fun startLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/start")
    }

    suspend fun endLive(publicId: String): NativeOperation {
        return request("POST", "/live/$publicId/end")
    }

    // Sends an authenticated request and unwraps the { ok, data, error } envelope.
    private suspend inline fun <reified T> request(
        method: String,
        path: String,
        body: String? = null,
    ): T {
        // A blank token counts as no session, so this throws 401 before any request is sent.
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val response = transport.execute(
            NativeHttpRequest(method, "$baseUrl/api/native$path", token, body),
        )
        // A body that is not a JSON object fails here, even on a 2xx status, and the HTTP status
        // is kept on the exception.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // Success needs both a 2xx status and "ok" reading "true"; a 2xx reply with "ok" false or
        // missing falls through to the error branch below.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"]
                ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            // Any decode failure is reported as a contract mismatch; unknown keys alone never
            // cause one.
            return runCatching { json.decodeFromJsonElement<T>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", response.status) }
        }
        // If "error" is absent or is not a primitive, the generic message with the HTTP status is
        // used instead.
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(
            message = error ?: "云端请求失败（HTTP ${response.status}）",
            status = response.status,
        )
    }
}

class NativeApiException(
    message: String,
    val status: Int = 0,
) : IllegalStateException(message)
