/*
 * Exception carrying a message and an integer status, which is 0 unless given.
 */
package com.quadelia.world.cloud

class NativeApiException(message: String, val status: Int = 0) : Exception(message)
