/*
 * Holds what sign-in needs: a Retrofit client for the auth server, the client key decoded from
 * Base64, string lookup, and storage for the tokens. The address and key default to string
 * resources but can be passed in, and AuthTest uses that to point at local servers. Tokens go to
 * the private "auth" preferences under fixed keys.
 */
package com.sylerel.medical.app.ui.features.common.network

import android.content.Context
import android.util.Base64
import com.sylerel.medical.app.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The auth server and the tokens it gives; the server's address and the client key are settings. */
class AuthRepo(
    private val context: Context,
    baseUrl: String = context.getString(R.string.auth_base_url),
    clientKey: String = context.getString(R.string.auth_client_key),
) {
    /**
     * Retrofit rejects a base URL that doesn't end in a slash, so the setting needs one.
     */
    val apiService: AuthApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AuthApiService::class.java)

    /** Null when the client key setting is empty. */
    val symmetricKeyClientAuth: ByteArray? =
        clientKey.takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) }

    fun getString(resId: Int): String = context.getString(resId)

    /**
     * Both tokens go into one edit, so they are committed together.
     */
    fun saveAndSetTokens(accessToken: String, refreshToken: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    companion object {
        const val PREFS_NAME = "auth"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}
