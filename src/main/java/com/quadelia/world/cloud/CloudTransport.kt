/*
 * Declares a single suspending GET that takes a URL and an optional bearer token and yields a
 * CloudHttpResponse.
 */
package com.quadelia.world.cloud

interface CloudTransport {
    suspend fun get(url: String, bearerToken: String?): CloudHttpResponse
}
