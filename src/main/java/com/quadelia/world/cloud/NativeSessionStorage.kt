/*
 * Contract to read an optional token string, save a NativeExchange, and clear stored state.
 */
package com.quadelia.world.cloud

interface NativeSessionStorage {
    fun readToken(): String?
    fun save(exchange: NativeExchange)
    fun clear()
}
