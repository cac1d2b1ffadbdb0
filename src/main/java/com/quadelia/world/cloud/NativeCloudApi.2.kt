package com.quadelia.world.cloud

import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class NativeCloudApi internal constructor(
    val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val transport: NativeTransport = NativeTransport(),
    private val json: Json = Json,
) {
    suspend fun updateProfile(profile: NativeAccountProfile): NativeAccountProfile {
        val body = buildJsonObject {
            put("name", profile.name); put("handle", profile.handle); put("bio", profile.bio)
            put("gender", profile.gender); put("birthDate", profile.birthDate)
            put("region", profile.region)
        }.toString()
        // A null or blank token fails with 401 before any request is sent.
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val response = transport.execute(NativeHttpRequest("PATCH", "$baseUrl/api/native/profile", token, body))
        // A body that is not a JSON object fails here even on a 2xx status.
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        // Success needs both a 2xx status and an "ok" value whose content is "true"; anything else
        // takes the error path.
        if (response.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", response.status)
            return runCatching { json.decodeFromJsonElement(NativeAccountProfile.serializer(), data) }.getOrElse {
                throw NativeApiException("原生账户数据结构与当前契约不一致", response.status)
            }
        }
        // A missing or non-primitive "error" gives null, so the generic message with the HTTP
        // status is used.
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${response.status}）", response.status)
    }

    suspend fun uploadProfileImage(kind: String, mimeType: String, bytes: ByteArray): NativeProfileImage {
        require(kind == "avatar" || kind == "cover") { "资料图片类型无效" }
        val extension = when (mimeType) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> throw NativeApiException("仅支持 JPG、PNG 或 WebP 图片", 400)
        }
        // 5_242_880 is 5 × 1024 × 1024 bytes; empty images are also rejected.
        require(bytes.isNotEmpty() && bytes.size <= 5_242_880) { "图片需为 1 字节至 5MB" }
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        // Multipart body with a single "file" part
        val boundary = "Quadelia-${UUID.randomUUID()}"
        // The extra 512 bytes leave room for the part headers and closing delimiter; the stream
        // grows if they run longer.
        val payload = ByteArrayOutputStream(bytes.size + 512)
        payload.write(
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$kind.$extension\"\r\nContent-Type: $mimeType\r\n\r\n"
                .toByteArray(Charsets.UTF_8),
        )
        payload.write(bytes)
        payload.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        val request = NativeHttpRequest(
            method = "POST", url = "$baseUrl/api/account/image/$kind", bearerToken = token,
            bodyBytes = payload.toByteArray(), contentType = "multipart/form-data; boundary=$boundary",
        )
        val response = transport.execute(request)
        val root = runCatching { json.parseToJsonElement(response.body).jsonObject }
            .getOrElse { throw NativeApiException("云端返回了无法解析的响应", response.status) }
        if (response.status !in 200..299 || root["ok"]?.jsonPrimitive?.content != "true") {
            val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
            throw NativeApiException(error ?: "图片上传失败（HTTP ${response.status}）", response.status)
        }
        // Unlike updateProfile, the image fields are decoded from the top-level object, not from a
        // "data" member.
        return runCatching { json.decodeFromJsonElement(NativeProfileImage.serializer(), root) }.getOrElse {
            throw NativeApiException("资料图片响应与当前契约不一致", response.status)
        }
    }

}
