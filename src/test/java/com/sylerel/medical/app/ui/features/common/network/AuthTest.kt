/*
 * Tests sign-in against AuthServer instances on the loopback address, using the same client key
 * the app reads from its resources. The success case runs a server at the port in the base URL
 * resource and checks that both stored tokens are bound to this install's userId. The failure
 * cases check that each failure returns text naming the failed step: the server rejects the
 * application id, the client key is empty, or the reply has no payload.
 */
package com.sylerel.medical.app.ui.features.common.network

import android.app.Application
import android.content.Context
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.authserver.AuthServer
import com.sylerel.medical.app.data.models.StaticData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val key = Base64.decode(app.getString(R.string.auth_client_key), Base64.DEFAULT)
    private val servers = mutableListOf<HttpServer>()

    /**
     * Stops every server after each test; url() records each server it is called on.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun HttpServer.url() = "http://127.0.0.1:${address.port}/".also { servers += this }

    private fun authenticate(repo: AuthRepo) = runBlocking { AuthenticateAndStoreTokens(repo).authenticateAndStoreTokens() }

    @Test
    fun storesTheTokensTheServerMadeForThisRequest() {
        // The server must listen on the port from auth_base_url, because AuthRepo(app) uses that
        // resource.
        val port = URI(app.getString(R.string.auth_base_url)).port
        servers += AuthServer.start(port, key, BuildConfig.APPLICATION_ID)

        assertNull(authenticate(AuthRepo(app)))

        val prefs = app.getSharedPreferences(AuthRepo.PREFS_NAME, Context.MODE_PRIVATE)
        assertTrue(StaticData.userId.isNotEmpty())
        assertTrue(prefs.getString(AuthRepo.KEY_ACCESS_TOKEN, null)!!.startsWith("access-${StaticData.userId}-"))
        assertTrue(prefs.getString(AuthRepo.KEY_REFRESH_TOKEN, null)!!.startsWith("refresh-${StaticData.userId}-"))
    }

    @Test
    fun failuresNameTheStepThatFailed() {
        val failed = app.getString(R.string.p1_f)
        val otherApp = AuthServer.start(0, key, "other.application").url()
        // This server accepts only "other.application", so it answers 401 to the app's real id.
        assertEquals("$failed 401 (f1): unknown application id", authenticate(AuthRepo(app, otherApp)))

        val server = AuthServer.start(0, key, BuildConfig.APPLICATION_ID).url()
        // An empty key makes symmetricKeyClientAuth null, and that failure is reported as a1.
        assertEquals("$failed a1", authenticate(AuthRepo(app, server, clientKey = "")))

        // Answers {} on every path, with a length of 2 that matches the body, so the reply has no
        // encryptedResponse and fails as a2.
        val noPayload = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }.url()
        assertEquals("$failed a2", authenticate(AuthRepo(app, noPayload)))
    }
}
