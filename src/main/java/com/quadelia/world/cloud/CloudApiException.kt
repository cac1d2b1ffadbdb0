/*
 * Exception that carries the message text for cloud client failures.
 */
package com.quadelia.world.cloud

class CloudApiException(message: String) : Exception(message)
