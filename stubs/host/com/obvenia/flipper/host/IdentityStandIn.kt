// Stand-in for the Jimdentity identity service (a sign-in service, not rebuilt here): a small
// OAuth 2 / OpenID Connect server on 127.0.0.1, one path prefix per environment. Starting it points
// both environments' setting (jimdentity.url.prod, jimdentity.url.staging) at it.
package com.obvenia.flipper.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class IdentityStandIn private constructor() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val codes = ConcurrentHashMap<String, String>()         // code -> email
    private val refreshTokens = ConcurrentHashMap<String, String>() // refresh token -> email
    private val userIds = ConcurrentHashMap<String, String>()       // email -> sub

    companion object {
        val shared: IdentityStandIn by lazy { IdentityStandIn() }
    }

    init {
        for (env in listOf("prod", "staging")) {
            val baseUrl = url(env)
            server.createContext("/$env/authorize") { authorize(it) }
            server.createContext("/$env/token") { token(it, baseUrl) }
            System.setProperty("jimdentity.url.$env", baseUrl)
        }
        server.start()
    }

    fun url(env: String) = "http://127.0.0.1:${server.address.port}/$env"

    /** Signs in the user the browser names as login_hint; a blank one is refused. */
    private fun authorize(exchange: HttpExchange) {
        val query = parse(exchange.requestURI.rawQuery)
        val email = query["login_hint"].orEmpty()
        // Any non-blank login_hint gets a code at once with no credentials asked, whereas in
        // OpenID Connect login_hint is only a hint and the server authenticates the user itself.
        val answer = if (email.isBlank()) "error=access_denied" else "code=" + newToken(codes, email)
        exchange.responseHeaders.add("Location", query["redirect_uri"] + "?" + answer + "&state=" + encode(query["state"]))
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    /** Each code and refresh token is good for one exchange. */
    private fun token(exchange: HttpExchange, issuer: String) {
        val form = parse(exchange.requestBody.readBytes().decodeToString())
        val grant = when (form["grant_type"]) {
            "authorization_code" -> form["code"]?.let { codes.remove(it) }
            "refresh_token" -> form["refresh_token"]?.let { refreshTokens.remove(it) }
            else -> null
        }
        // Any present client_id passes, with no client secret, redirect_uri match or check that
        // the code was issued to that client, which an OAuth 2 server makes.
        val email = grant?.takeIf { form["client_id"] != null }
        val body = if (email == null) JSONObject().put("error", "invalid_grant") else JSONObject()
                .put("access_token", UUID.randomUUID().toString())
                .put("token_type", "Bearer")
                .put("expires_in", 3600)
                .put("refresh_token", newToken(refreshTokens, email))
                .put("id_token", idToken(email, issuer))
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (email == null) 400 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** An unsigned JWT with sub, email and iss. */
    private fun idToken(email: String, issuer: String): String {
        val sub = userIds.computeIfAbsent(email) { UUID.randomUUID().toString() }
        val claims = JSONObject().put("sub", sub).put("email", email).put("iss", issuer)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The ID token has alg none and no signature, whereas OpenID Connect requires signed ID
        // tokens.
        return encoder.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray()) + "."
    }

    private fun newToken(tokens: MutableMap<String, String>, email: String): String =
            UUID.randomUUID().toString().also { tokens[it] = email }

    private fun parse(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val pair = it.split("=", limit = 2)
        URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
    }

    private fun encode(value: String?) = URLEncoder.encode(value.orEmpty(), "UTF-8")
}
