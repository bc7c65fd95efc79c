package ai.dalnorio.companion

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

/** Client of the DalnoRio service: checks, payment proofs, claims and unlock codes. */
object Api {
    private val pool = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())

    /** The service's address; the system property `dalnorio.api` points runs and tests elsewhere. */
    private fun base() = System.getProperty("dalnorio.api") ?: BuildConfig.API_BASE

    /** Runs [work] off the main thread and hands its result to [cb] on the main thread, unless cancelled. */
    private fun <T> async(work: () -> T, cb: (Result<T>) -> Unit): Future<*> = pool.submit {
        val r = runCatching(work)
        if (!Thread.currentThread().isInterrupted) main.post { cb(r) }
    }

    /** One request; a non-2xx answer fails with the service's `error` text. */
    private fun call(method: String, path: String, body: ByteArray? = null, ctype: String = "application/json",
                     unlocks: String = ""): JSONObject {
        val c = URL(base() + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000; c.readTimeout = 60_000
            if (unlocks.isNotEmpty()) c.setRequestProperty("X-Unlocks", unlocks)
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", ctype)
                c.outputStream.use { it.write(body) }
            }
            val ok = c.responseCode in 200..299
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!ok) throw IllegalStateException(json.optString("error").ifBlank { "HTTP ${c.responseCode}" })
            return json
        } finally {
            c.disconnect()
        }
    }

    private fun json(o: JSONObject) = o.toString().toByteArray()

    fun analyze(text: String, lang: String, header: String, cb: (Result<JSONObject>) -> Unit): Future<*> =
        async({ call("POST", "/analyze", json(JSONObject().put("text", text).put("lang", lang)), unlocks = header) }, cb)

    /** The detailed text of one result: headline, verdict, then everything else the service sent. */
    fun full(j: JSONObject): String {
        val out = StringBuilder(j.optString("headline"))
        out.append("\nVerdict: ").append(j.optString("verdict").replace('_', ' '))
        for (k in j.keys()) {
            if (k == "headline" || k == "verdict") continue
            val v = j.get(k)
            out.append("\n\n").append(k.replaceFirstChar { it.uppercase() }).append(':')
            if (v is JSONArray) for (i in 0 until v.length()) out.append("\n• ").append(v.get(i))
            else out.append(' ').append(v)
        }
        return out.toString()
    }

    fun uploadProof(plan: String, utr: String, contact: String, bytes: ByteArray, ctype: String,
                    cb: (Result<JSONObject>) -> Unit): Future<*> {
        val q = Uri.Builder().appendQueryParameter("plan", plan).appendQueryParameter("utr", utr)
            .appendQueryParameter("contact", contact).build().encodedQuery
        return async({ call("POST", "/proof?$q", bytes, ctype) }, cb)
    }

    /** Redeems an unlock code; the answer is the unlock (`plan`, `until`, `token`). */
    fun redeem(code: String, cb: (Result<JSONObject>) -> Unit): Future<*> =
        async({ call("POST", "/redeem", json(JSONObject().put("code", code))) }, cb)

    /** Asks for each stored claim's status and stores it through [Premium], then calls [cb] on the main thread. */
    fun refreshClaims(ctx: Context, cb: () -> Unit): Future<*> {
        val app = ctx.applicationContext
        return async({
            for (c in Premium.claims(app)) {
                val id = c.optString("id")
                val q = Uri.Builder().appendQueryParameter("token", c.optString("token")).build().encodedQuery
                runCatching { call("GET", "/claims/" + Uri.encode(id) + "?" + q) }
                    .onSuccess { Premium.decide(app, id, it) }
            }
        }, { cb() })
    }
}
