/*
 * Stand-in for the app's backend, for tests and tries on this machine: the three endpoints the app
 * calls, on a loopback port, with accounts and sessions kept in memory. It reads the ID tokens that
 * ShadowCredentialManager issues. Point the app at it with the system property app.baseUrl.
 */
package com.ap.autoproshno.stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackendStub : NanoHTTPD("127.0.0.1", 0) {
    /** Accounts by Google subject: name to institution. */
    val accounts = ConcurrentHashMap<String, Pair<String, String>>()
    /** Google subjects by session id. */
    val sessions = ConcurrentHashMap<String, String>()
    /** Every request as "METHOD /path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    val baseUrl get() = "http://127.0.0.1:$listeningPort"

    /** Answers one request at a time; holding this object's lock holds the backend. */
    @Synchronized
    override fun serve(session: IHTTPSession): Response {
        requests += "${session.method} ${session.uri}"
        val sessionId = session.headers["cookie"].orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        val subject = sessionId?.let { sessions[it] }
        return when ("${session.method} ${session.uri}") {
            "POST /api/auth/google/native-check" -> nativeCheck(JSONObject(body(session)).optString("idToken"))
            "POST /api/auth/google/register" -> register(subject, JSONObject(body(session)))
            "GET /api/auth/session-check" -> {
                val account = subject?.let { accounts[it] }
                if (account == null) json(Response.Status.OK, JSONObject().put("loggedIn", false))
                else json(Response.Status.OK, JSONObject().put("loggedIn", true).put("user", user(account)))
            }
            else -> json(Response.Status.NOT_FOUND, error("Not found."))
        }
    }

    private fun nativeCheck(idToken: String): Response {
        val claims = ShadowCredentialManager.readIdToken(idToken)
        val subject = claims?.optString("sub").orEmpty()
        if (claims == null || subject.isBlank()) return json(Response.Status.UNAUTHORIZED, error("Invalid Google ID token."))
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = subject
        val account = accounts[subject]
        val reply = if (account != null) JSONObject().put("exists", true).put("user", user(account))
        else JSONObject().put("exists", false).put("name", claims.optString("name"))
        return json(Response.Status.OK, reply).apply { addHeader("Set-Cookie", "sid=$sessionId; Path=/; HttpOnly") }
    }

    private fun register(subject: String?, body: JSONObject): Response {
        if (subject == null) return json(Response.Status.UNAUTHORIZED, error("Session expired. Please sign in again."))
        val name = body.optString("name").trim()
        val instName = body.optString("instName").trim()
        if (name.isEmpty() || instName.isEmpty()) return json(Response.Status.BAD_REQUEST, error("Name and institution are required."))
        accounts[subject] = name to instName
        return json(Response.Status.OK, JSONObject().put("user", user(name to instName)))
    }

    private fun body(session: IHTTPSession): String {
        val length = session.headers["content-length"]?.toIntOrNull() ?: 0
        return String(session.inputStream.readNBytes(length), Charsets.UTF_8)
    }

    private fun user(account: Pair<String, String>) =
        JSONObject().put("name", account.first).put("instName", account.second)

    private fun error(message: String) = JSONObject().put("error", message)

    private fun json(status: Response.Status, body: JSONObject): Response =
        newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString())
}
