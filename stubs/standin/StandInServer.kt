// Plain stand-in for the DalnoRio service (its AI and web fact-checks, and the payment desk behind
// the support screen), which can't be had here. A server on 127.0.0.1, on the JDK's own HTTP server:
// checks get a verdict from a few plain word rules, proofs become pending claims that only a test's
// own approve() decides, and every unlock code is refused.
package ai.dalnorio.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private var server: HttpServer? = null
    private val claims = ConcurrentHashMap<String, JSONObject>()

    private val SCAM = Regex("\\b(otp|pin|kyc|cvv|lottery|prize|refund|cashback|winner|reward)\\b", RegexOption.IGNORE_CASE)
    private val FALSE = Regex("\\b(miracle|cures?|viral|forward this|100% true)\\b", RegexOption.IGNORE_CASE)

    /** Starts the server once, on a free port, and answers its address. */
    @Synchronized
    fun start(): String {
        val s = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex ->
                try { answer(ex) } catch (e: Exception) { send(ex, 400, error(e.message ?: "Bad request")) } finally { ex.close() }
            }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${s.address.port}"
    }

    /** Decides a pending claim as paid; only a test calls this. */
    fun approve(id: String) { claims[id]?.put("status", "approved") }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes()
        when {
            ex.requestMethod == "POST" && path == "/analyze" -> send(ex, 200, analyze(JSONObject(String(body)).optString("text")))
            ex.requestMethod == "POST" && path == "/proof" -> {
                if (body.isEmpty() || query["plan"].isNullOrBlank()) return send(ex, 400, error("Proof needs a plan and a picture"))
                val id = UUID.randomUUID().toString().take(8)
                val claim = JSONObject().put("id", id).put("token", UUID.randomUUID().toString())
                    .put("plan", query["plan"]).put("utr", query["utr"]).put("status", "pending")
                claims[id] = claim
                send(ex, 200, JSONObject(claim.toString()).put("bytes", body.size))
            }
            ex.requestMethod == "GET" && path.startsWith("/claims/") -> {
                val c = claims[path.removePrefix("/claims/")]
                if (c == null || c.optString("token") != query["token"]) return send(ex, 404, error("No such claim"))
                val out = JSONObject().put("id", c.getString("id")).put("status", c.getString("status"))
                if (c.getString("status") == "approved") out.put("unlock", JSONObject().put("plan", c.getString("plan"))
                    .put("until", "9999-12-31").put("token", c.getString("token")))
                send(ex, 200, out)
            }
            ex.requestMethod == "POST" && path == "/redeem" -> send(ex, 403, error("Unknown code"))
            else -> send(ex, 404, error("Not found"))
        }
    }

    private fun analyze(text: String): JSONObject {
        val scam = SCAM.findAll(text).map { it.value.uppercase() }.distinct().toList()
        val false_ = FALSE.findAll(text).map { it.value.lowercase() }.distinct().toList()
        val (verdict, headline, hits) = when {
            scam.isNotEmpty() -> Triple("scam", "Scam warning: it talks of ${scam.joinToString()}", scam)
            false_.isNotEmpty() -> Triple("likely_false", "Likely false: it leans on ${false_.joinToString()}", false_)
            else -> Triple("unverified", "Nothing found to confirm or refute this", emptyList())
        }
        val out = JSONObject().put("verdict", verdict).put("headline", headline)
        return if (hits.isEmpty()) out else out.put("reasons", JSONArray(hits.map { "Mentions \"$it\"" }))
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
