/*
 * Stores a session token with an absolute expiry time in encrypted shared preferences that are
 * built lazily on first use and keyed by an AES-256-GCM master key. save records the token and now
 * plus expiresInSeconds, and readToken returns it only while that moment lies ahead, otherwise
 * wiping the store.
 */
package com.quadelia.world.cloud

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class AndroidNativeSessionStorage(context: Context) : NativeSessionStorage {
  private val appContext = context.applicationContext
  private val prefs: SharedPreferences by lazy {
    val masterKey = MasterKey.Builder(appContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()
    EncryptedSharedPreferences.create(
      appContext,
      "quadelia_native_cloud_session",
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  override fun readToken(): String? {
    val expiresAt = prefs.getLong("expires_at", 0L)
    val token = prefs.getString("token", null)
    if (token.isNullOrBlank() || expiresAt <= System.currentTimeMillis()) {
      // Wipes only when something was stored, so an empty store is not rewritten on every read.
      if (token != null || expiresAt != 0L) clear()
      return null
    }
    return token
  }

  override fun save(exchange: NativeExchange) {
    prefs.edit()
      .putString("token", exchange.token)
      .putLong("expires_at", System.currentTimeMillis() + exchange.expiresInSeconds * 1000)
      .apply()
  }

  override fun clear() {
    prefs.edit().clear().apply()
  }
}
