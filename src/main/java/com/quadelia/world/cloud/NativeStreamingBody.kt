/*
 * Request body that reports its byte length and streams itself to an output.
 */
package com.quadelia.world.cloud

import java.io.OutputStream

interface NativeStreamingBody {
    val contentLength: Long
    fun writeTo(output: OutputStream)
}
