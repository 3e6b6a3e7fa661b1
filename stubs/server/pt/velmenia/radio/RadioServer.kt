// Stand-in for the radio's server, on 127.0.0.1 at a free port: its HTTP API and the LiveKit media
// server's token check. Google's ID token check is played by the set of admin ID tokens it is
// started with. `requests` logs each "METHOD /path" it answered.
package pt.velmenia.radio

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class RadioServer(private val adminIdTokens: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val issuedTokens = CopyOnWriteArrayList<String>()
    private val alerts = CopyOnWriteArrayList<String>()
    val requests = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
            requests += route
            when (route) {
                "GET /api/public/token" -> exchange.answer(200, JSONObject().put("token", issueToken()))
                "POST /api/admin/google-token" -> {
                    val idToken = exchange.body().optString("googleIdToken")
                    if (idToken in adminIdTokens) exchange.answer(200, JSONObject().put("token", issueToken()))
                    else exchange.answer(403, JSONObject().put("error", "Not an administrator"))
                }
                "GET /api/alerts" -> exchange.answer(200, JSONObject().put("alerts", JSONArray(alerts.mapIndexed { index, text -> JSONObject().put("id", "${index + 1}").put("text", text) })))
                "POST /api/send-alert" -> {
                    addAlert(exchange.body().getString("message"))
                    exchange.answer(200, JSONObject().put("ok", true))
                }
                "GET /rtc/validate" -> {
                    val token = exchange.requestURI.query.orEmpty().removePrefix("access_token=")
                    exchange.answer(if (token in issuedTokens) 200 else 401, JSONObject())
                }
                else -> exchange.answer(404, JSONObject())
            }
        }
        server.start()
    }

    fun addAlert(text: String) {
        alerts += text
    }

    fun stop() = server.stop(0)

    /**
     * Tokens are random UUIDs accepted only by this server's own /rtc/validate, unlike LiveKit
     * access tokens, which are signed JWTs the media server checks by their signature.
     */
    private fun issueToken() = UUID.randomUUID().toString().also { issuedTokens += it }

    private fun HttpExchange.body() = JSONObject(requestBody.readBytes().toString(Charsets.UTF_8))

    private fun HttpExchange.answer(code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
