package com.quadelia.world.cloud

/**
 * The bearer token that tRPC calls send: the paired native session's, read from its storage on
 * every call, so pairing and logging out take effect at once. No storage set means no token.
 */
object CloudSessionStore {
    @Volatile
    var sessions: NativeSessionStorage? = null

    val token: String?
        get() = sessions?.readToken()
}
