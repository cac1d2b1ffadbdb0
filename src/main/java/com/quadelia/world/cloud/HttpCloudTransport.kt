package com.quadelia.world.cloud

/**
 * CloudTransport for the tRPC GETs, on the same HttpURLConnection code as the native client.
 */
class HttpCloudTransport(
    private val http: NativeTransport = HttpNativeTransport(),
) : CloudTransport {
    override suspend fun get(url: String, bearerToken: String?): CloudHttpResponse {
        val response = http.execute(NativeHttpRequest("GET", url, bearerToken))
        return CloudHttpResponse(response.status, response.body)
    }
}
