/*
 * Holds a numeric HTTP status code and the response body as text.
 */
package com.quadelia.world.cloud

data class NativeHttpResponse(val status: Int, val body: String)
