package com.sylerel.medical.app.ui.features.common.network

import com.google.gson.Gson

/** What the app tells the auth server about itself. */
data class AuthData(val applicationId: String, val isAppInDebugMode: Int, val userId: String)

/** The server's answer: the tokens as JSON, encrypted with the client key. */
data class AuthResponse(val encryptedResponse: String?)

data class TokenResponse(val accessToken: String, val refreshToken: String) {
    companion object {
        fun fromJson(json: String): TokenResponse = Gson().fromJson(json, TokenResponse::class.java)
    }
}
