/*
 * Declares the single Retrofit call, which posts AuthData to the server's authenticate path.
 */
package com.sylerel.medical.app.ui.features.common.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApiService {
    @POST("authenticate")
    suspend fun authenticate(@Body authData: AuthData): Response<AuthResponse>
}
