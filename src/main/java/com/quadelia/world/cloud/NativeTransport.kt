/*
 * Suspending transport that executes one native HTTP request and returns its response.
 */
package com.quadelia.world.cloud

interface NativeTransport {
    suspend fun execute(request: NativeHttpRequest): NativeHttpResponse
}
