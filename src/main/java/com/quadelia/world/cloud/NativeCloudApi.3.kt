package com.quadelia.world.cloud

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class NativeCloudApi(
    val baseUrl: String,
    private val transport: NativeTransport,
    private val tokenProvider: () -> String?,
    private val json: Json,
) {
    /** Uploads a video as multipart form data; the cloud must confirm a pending-review record of the same size. */
    suspend fun uploadVideo(
        source: NativeVideoUploadSource,
        herbName: String,
        category: String,
        caption: String,
        onProgress: (Int) -> Unit,
    ): NativeVideoUploadResult {
        // The upper bound is 100 × 1024 × 1024 bytes. Empty files are rejected.
        require(source.sizeBytes in 1..104_857_600L) { "视频需为1字节至100MB" }
        require(nativeVideoExtension(source.mimeType).isNotEmpty())
        // The trimmed values are both length-checked and sent.
        val name = herbName.trim(); val cat = category.trim(); val body = caption.trim()
        require(name.length in 1..80) { "主题需为1—80个字符" }
        require(cat.length in 1..80) { "分类需为1—80个字符" }
        require(body.length in 1..120) { "文案需为1—120个字符" }
        // A blank token counts as no session, and the 401 is raised locally without any request.
        val token = tokenProvider()?.takeIf(String::isNotBlank)
            ?: throw NativeApiException("本机没有有效原生云端会话，请先在“真实云端”配对", 401)
        // A fresh random boundary per request keeps it from matching the field text or file bytes.
        val boundary = "Quadelia-${UUID.randomUUID()}"
        // The extension always comes from the MIME type. "clip.mov" becomes "clip." plus that
        // extension. A name without a dot keeps its whole text as the base.
        val fileName = source.fileName.substringBeforeLast('.') + "." + nativeVideoExtension(source.mimeType)
        val multipart = NativeMultipartStreamingBody(
            boundary = boundary,
            fields = listOf("herbName" to name, "category" to cat, "caption" to body),
            source = source.copy(fileName = fileName),
            onProgress = onProgress,
        )
        val res = transport.execute(NativeHttpRequest(
            method = "POST",
            url = "$baseUrl/api/videos/upload",
            bearerToken = token,
            body = multipart,
            contentType = "multipart/form-data; boundary=$boundary",
        ))
        // The body is parsed before the status check, so a non-JSON error page fails here and is
        // reported with its HTTP status.
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        if (res.status !in 200..299) {
            val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
            throw NativeApiException(error ?: "视频上传失败（HTTP ${res.status}）", res.status)
        }
        val result = runCatching {
            json.decodeFromJsonElement<NativeVideoUploadResult>(root)
        }.getOrElse { throw NativeApiException("视频上传响应与当前契约不一致", res.status) }
        // A 2xx status alone is not accepted: the record must carry a public id, be pending
        // review, and report exactly the byte count sent, so a partial upload is rejected.
        if (result.publicId.isBlank() || result.status != "pending_review" || result.sizeBytes != source.sizeBytes) {
            throw NativeApiException("云端未确认完整的待审核视频记录", res.status)
        }
        return result
    }

    /** Removes the requested profile image (avatar or cover). */
    suspend fun removeProfileImage(kind: String): NativeOperation {
        require(kind == "avatar" || kind == "cover") { "资料图片类型无效" }
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val res = transport.execute(NativeHttpRequest("DELETE", "$baseUrl/api/native/profile-image/$kind", token, null))
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        // Success requires a 2xx status and "ok": true; otherwise the server's error text is used if present.
        if (res.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", res.status)
            return runCatching { json.decodeFromJsonElement<NativeOperation>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", res.status) }
        }
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${res.status}）", res.status)
    }

    /** Sends the content privacy values to the cloud and returns the stored privacy state. */
    suspend fun updatePrivacy(privacy: NativeContentPrivacyValues): NativeContentPrivacy {
        val body = json.encodeToJsonElement(NativeContentPrivacyValues.serializer(), privacy).jsonObject.toString()
        val token = tokenProvider()?.takeIf { it.isNotBlank() }
            ?: throw NativeApiException("本机没有有效原生云端会话，请重新配对", 401)
        val res = transport.execute(NativeHttpRequest("PATCH", "$baseUrl/api/native/privacy", token, body))
        val root = runCatching { json.parseToJsonElement(res.body).jsonObject }.getOrElse {
            throw NativeApiException("云端返回了无法解析的响应", res.status)
        }
        // Comparing the content text accepts both a JSON boolean true and the string "true".
        if (res.status in 200..299 && root["ok"]?.jsonPrimitive?.content == "true") {
            val data = root["data"] ?: throw NativeApiException("云端响应缺少业务数据", res.status)
            return runCatching { json.decodeFromJsonElement<NativeContentPrivacy>(data) }
                .getOrElse { throw NativeApiException("原生账户数据结构与当前契约不一致", res.status) }
        }
        val error = runCatching { root.getValue("error").jsonPrimitive.content }.getOrNull()
        throw NativeApiException(error ?: "云端请求失败（HTTP ${res.status}）", res.status)
    }
}
