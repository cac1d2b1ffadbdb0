/*
 * Drives NativeAccountStore end to end. Each test calls installAndroidKeyStoreStandIn, starts
 * CloudStandInServer and builds a store whose NativeCloudApi reads its bearer token from an
 * AndroidNativeSessionStorage. Pairing with a code from CloudStandInServer.pairingCode is the step
 * every later load, write or logout depends on. The store reports each outcome as text in message,
 * while hasSession and bootstrap show whether a session and account data remain. Several checks
 * build a new storage or API object, so they see only what was persisted and not the in-memory
 * store.
 */
package com.quadelia.world.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quadelia.world.stubs.installAndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Jobs K1-K3 through NativeAccountStore as the app builds it: the real transport against the
 * cloud stand-in on this machine, the session in EncryptedSharedPreferences on the keystore
 * stand-in.
 */
@RunWith(AndroidJUnit4::class)
class NativeAccountStoreTest {
    private lateinit var context: Context
    /**
     * Reassigned by every newStore call, so it always refers to the storage behind the current
     * store's token reader.
     */
    private lateinit var sessions: AndroidNativeSessionStorage
    private lateinit var store: NativeAccountStore

    @Before
    fun setUp() {
        // Runs before newStore builds AndroidNativeSessionStorage below.
        installAndroidKeyStoreStandIn()
        CloudStandInServer.start()
        context = ApplicationProvider.getApplicationContext()
        store = newStore()
    }

    private fun newStore(): NativeAccountStore {
        sessions = AndroidNativeSessionStorage(context)
        // The token reader is a bound reference to this storage, so each request reads whatever
        // token the storage holds when it is sent.
        return NativeAccountStore(NativeCloudApi(CloudStandInServer.baseUrl, sessions::readToken), sessions)
    }

    /**
     * Asks the server for a fresh code for the given account and pairs with it, leaving store with
     * a session.
     */
    private fun pair(accountId: Long) = runBlocking {
        store.pairingCode = CloudStandInServer.pairingCode(accountId)
        store.pair()
    }

    @Test
    fun `K1 pairing keeps an encrypted session and loads the account, a bad or used code leaves none`() = runBlocking {
        // A malformed code is refused before any exchange, so no session appears.
        store.pairingCode = "not-a-code"
        store.pair()
        assertEquals("配对码应为 43 位 base64url 字符", store.message)
        assertFalse(store.hasSession)

        val code = CloudStandInServer.pairingCode(1)
        store.pairingCode = code
        store.pair()
        assertEquals("已与 青禾药材合作社 的云端账户配对；配对码已单次消费", store.message)
        assertEquals(1L, store.bootstrap?.profile?.accountId)
        // A separate storage instance reads the persisted token; the raw map check then shows that
        // the file has entries and that none of them holds the token in plain text.
        val token = AndroidNativeSessionStorage(context).readToken()!!
        val raw = context.getSharedPreferences("quadelia_native_cloud_session", Context.MODE_PRIVATE).all
        assertTrue(raw.isNotEmpty() && raw.values.none { it.toString().contains(token) })

        // The same code used again after logout must fail, because a code is consumed once.
        store.logout()
        store.pairingCode = code
        store.pair()
        assertEquals("配对码无效或已被使用", store.message)
        assertFalse(store.hasSession)
        assertNull(store.bootstrap)
    }

    @Test
    fun `K2 load reads the paired account and a revoked token clears the session`() = runBlocking {
        pair(2)
        // A new store over a new storage must find the session that pairing persisted.
        store = newStore()
        store.load()
        assertEquals("已读取同一账户的真实云端记录", store.message)
        assertEquals("minshan_pieces", store.bootstrap?.profile?.handle)

        // Revokes the token at the cloud through a separate API that reads the same storage, so
        // the store learns of it only on its next request.
        NativeCloudApi(CloudStandInServer.baseUrl, { sessions.readToken() }).logout()
        store.markAllRead() // a request with a body still shows the cloud's own 401 message
        assertEquals("云端会话无效、已过期或已撤销，请重新配对", store.message)
        assertFalse(store.hasSession)
        assertNull(store.bootstrap)
    }

    @Test
    fun `K3 logout revokes this device's token at the cloud and clears the local session`() = runBlocking {
        pair(1)
        val token = sessions.readToken()
        store.logout()
        assertEquals("已退出本设备云端会话；其他设备未被撤销", store.message)
        assertFalse(store.hasSession)
        // Uses the token captured before logout to show that the cloud now answers 401.
        val status = runCatching { NativeCloudApi(CloudStandInServer.baseUrl, { token }).bootstrap() }
            .exceptionOrNull().let { (it as NativeApiException).status }
        assertEquals(401, status)
    }

    @Test
    fun `transport sends PATCH, streams a multipart upload and serves tRPC reads with the session token`() = runBlocking {
        pair(1)
        store.savePrivacy(NativeContentPrivacyValues(privateAccount = false, likedVisibility = "followers"))
        assertEquals("followers", store.bootstrap?.privacy?.content?.likedVisibility)

        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val progress = mutableListOf<Int>()
        val source = NativeVideoUploadSource("clip.mp4", "video/mp4", bytes.size.toLong(), { bytes.inputStream() })
        val result = store.uploadVideo(source, "黄芪", "药材展示", "陇西黄芪切片", { progress += it }).getOrThrow()
        assertEquals(bytes.size.toLong(), result.sizeBytes)
        assertEquals(100, progress.last())

        // CloudApi takes its session from the global CloudSessionStore, so that is pointed at this
        // storage before the tRPC reads.
        CloudSessionStore.sessions = sessions
        val cloud = CloudApi(CloudStandInServer.baseUrl)
        assertTrue(cloud.procurementOpen().items.any { it.publicId == "pr-huangqi" })
        assertTrue(cloud.procurementDetail("pr-huangqi").permissions.buyer)
    }
}
