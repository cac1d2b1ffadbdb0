/*
 * Plain holder for an HTTP status code and its raw string body.
 */
package com.quadelia.world.cloud

data class CloudHttpResponse(
    val status: Int,
    val body: String
)
