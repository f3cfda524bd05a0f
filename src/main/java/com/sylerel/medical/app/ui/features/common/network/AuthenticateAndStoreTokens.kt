/*
 * Authenticates the app with the server and stores the token pair that comes back.
 * AuthenticateAndStoreTokens builds an AuthData from build values and StaticData.userId and sends
 * it through authRepo.apiService. It decrypts the encrypted body with the repo's client symmetric
 * key, parses it into a TokenResponse and hands both tokens to authRepo.saveAndSetTokens.
 */
package com.sylerel.medical.app.ui.features.common.network

import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.data.models.StaticData
import com.sylerel.medical.app.utils.CryptoUtils
import com.sylerel.medical.app.utils.Log

import retrofit2.Response

class AuthenticateAndStoreTokens(private val authRepo: AuthRepo) {


    /**
     * Returns null only after the tokens are saved; any other result is a localized failure text
     * with a suffix naming the failed step.
     */
    suspend fun authenticateAndStoreTokens(): String? {

        Log.isLevelEnabled(android.util.Log.DEBUG)

        val authData = AuthData(
            applicationId = BuildConfig.APPLICATION_ID,
            isAppInDebugMode = BuildConfig.VERSION_CODE,
            userId = StaticData.userId
        )

        if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
            authData.toString()
        }

        val response: Response<AuthResponse> = authRepo.apiService.authenticate(authData)

        if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
            response.isSuccessful
        }

        if (response.isSuccessful) {
            val symmetricKey = authRepo.symmetricKeyClientAuth

            if (Log.isLevelEnabled(android.util.Log.DEBUG) && symmetricKey != null) {
                symmetricKey.size
            }

            // Without a key nothing can be decrypted, so the method ends here with suffix a1
            // before the body is read.
            if (symmetricKey == null) {
                return authRepo.getString(R.string.p1_f) + " a1"
            }

            val encJson = response.body()?.encryptedResponse

            if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
                encJson != null
            }

            if (encJson == null) {
                return authRepo.getString(R.string.p1_f) + " a2"
            }

            // Exceptions from decrypt or fromJson are not caught here and reach the caller.
            val decryptedJson = CryptoUtils.decrypt(encJson, symmetricKey)
            val tokenResponse = TokenResponse.fromJson(decryptedJson)

            authRepo.saveAndSetTokens(
                accessToken = tokenResponse.accessToken,
                refreshToken = tokenResponse.refreshToken
            )

            if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
                tokenResponse.accessToken
            }

            return null
        }

        // For example, a 401 with error body x gives the base text plus " 401 (f1): x"; a null
        // error body ends the text with "null".
        return authRepo.getString(R.string.p1_f) +
                " " + response.code() + " (f1)" +
                ": " + response.errorBody()?.string()
    }
}
