// STAND-IN: the app's auth server (a sign-in service) is not rebuilt. This small server on 127.0.0.1
// takes AuthData JSON at /authenticate, answers 401 for an unknown application id, and otherwise
// makes fresh tokens for the request and returns them encrypted as CryptoUtils.decrypt reads them.
package com.sylerel.medical.app.authserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.sylerel.medical.app.BuildConfig
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AuthServer {
    /** Port 0 takes a free one: read it from the returned server's address. */
    fun start(port: Int, key: ByteArray, applicationId: String): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/authenticate") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            val (code, body) = if (request?.get("applicationId")?.asString != applicationId) {
                401 to "unknown application id"
            } else {
                val userId = request.get("userId")?.asString
                val tokens = JsonObject().apply {
                    addProperty("accessToken", "access-$userId-${UUID.randomUUID()}")
                    addProperty("refreshToken", "refresh-$userId-${UUID.randomUUID()}")
                }
                200 to JsonObject().apply { addProperty("encryptedResponse", encrypt(tokens.toString(), key)) }.toString()
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    private fun encrypt(text: String, key: ByteArray): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    /** Arguments: port, Base64 client key, accepted application id; each defaults to the app's setting. */
    @JvmStatic
    fun main(args: Array<String>) {
        val settings = File("src/main/res/values/strings.xml").readText()
        fun setting(name: String) = Regex("<string name=\"$name\"[^>]*>([^<]*)<").find(settings)!!.groupValues[1]
        val port = args.getOrNull(0)?.toInt() ?: URI(setting("auth_base_url")).port
        val key = Base64.getDecoder().decode(args.getOrNull(1) ?: setting("auth_client_key"))
        start(port, key, args.getOrNull(2) ?: BuildConfig.APPLICATION_ID)
        println("Auth stand-in listening on 127.0.0.1:$port")
    }
}
