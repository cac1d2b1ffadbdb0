/*
 * Describes one HTTP call: method, URL, an optional bearer token, and fields for JSON, binary or
 * streaming bodies.
 */
package com.quadelia.world.cloud

data class NativeHttpRequest(
    val method: String,
    val url: String,
    val bearerToken: String? = null,
    val jsonBody: String? = null,
    val binaryBody: ByteArray? = null,
    val streamingBody: NativeStreamingBody? = null,
    val contentType: String? = null,
)
