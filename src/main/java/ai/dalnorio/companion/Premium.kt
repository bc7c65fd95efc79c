package ai.dalnorio.companion

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plans, unlocks and payment claims. A purchase check: unlocks come only from the service,
 * never from a setting or a key made here.
 */
object Premium {
    val FREE_SHAPES = setOf("circle", "rounded")
    val FREE_THEMES = setOf("pastel", "dark")
    private val SKIN_PLANS = setOf("skins", "lifetime", "bundle")

    private fun p(ctx: Context) = ctx.getSharedPreferences("dalnorio", Context.MODE_PRIVATE)
    private fun list(ctx: Context, key: String): List<JSONObject> = runCatching {
        val a = JSONArray(p(ctx).getString(key, "[]"))
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrDefault(emptyList())
    private fun store(ctx: Context, key: String, items: List<JSONObject>) =
        p(ctx).edit().putString(key, JSONArray(items).toString()).commit()

    /** A shape or theme outside the free sets, while no skins unlock is active. */
    fun locked(ctx: Context, field: String, key: String): Boolean {
        val free = when (field) { "shape" -> FREE_SHAPES; "theme" -> FREE_THEMES; else -> return false }
        return key !in free && unlocks(ctx).none { it.optString("plan") in SKIN_PLANS }
    }

    /** Plan id and price in rupees, in the order of i18n.json. */
    fun plans(ctx: Context): List<Pair<String, Int>> {
        val all = I18n.json(ctx).getJSONObject("content").getJSONObject("en")
            .getJSONObject("support").getJSONObject("plans")
        return all.keys().asSequence().map { it to all.getJSONObject(it).getInt("price") }.toList()
    }

    /** The stored unlocks still active today. */
    fun unlocks(ctx: Context): List<JSONObject> {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return list(ctx, "unlocks").filter { it.optString("until") >= today }
    }

    fun add(ctx: Context, code: String, cb: (Result<JSONObject>) -> Unit) {
        val app = ctx.applicationContext
        Api.redeem(code.trim()) { r ->
            r.onSuccess { store(app, "unlocks", list(app, "unlocks") + it) }
            cb(r)
        }
    }

    fun addClaim(ctx: Context, id: String, token: String) =
        store(ctx, "claims", claims(ctx) + JSONObject().put("id", id).put("token", token).put("status", "pending"))

    fun claims(ctx: Context): List<JSONObject> = list(ctx, "claims")
    fun hasClaims(ctx: Context) = claims(ctx).isNotEmpty()

    /** Stores the service's answer on one claim; a decided claim is dropped, an approved one leaves its unlock. */
    internal fun decide(ctx: Context, id: String, answer: JSONObject) {
        val status = answer.optString("status")
        answer.optJSONObject("unlock")?.takeIf { status == "approved" }?.let {
            store(ctx, "unlocks", list(ctx, "unlocks") + it)
        }
        store(ctx, "claims", claims(ctx).mapNotNull { c ->
            if (c.optString("id") != id) c else if (status == "pending") c.put("status", status) else null
        })
    }

    /** Refreshes the claims; [cb] runs only when that stored a new unlock. */
    fun checkClaims(ctx: Context, cb: () -> Unit) {
        val before = list(ctx, "unlocks").size
        Api.refreshClaims(ctx) { if (list(ctx, "unlocks").size > before) cb() }
    }

    /** What a check sends so that the service honours the stored unlocks. */
    fun header(ctx: Context) = unlocks(ctx).joinToString(",") { it.optString("token") }

    fun upiReady() = BuildConfig.UPI_ID.isNotBlank()

    /** The upi://pay link for a plan or a tip. */
    fun upi(plan: String?, amount: Int?): String {
        val b = Uri.Builder().scheme("upi").authority("pay")
            .appendQueryParameter("pa", BuildConfig.UPI_ID)
            .appendQueryParameter("pn", BuildConfig.UPI_NAME.ifBlank { "DalnoRio" })
            .appendQueryParameter("tn", "DalnoRio " + (plan ?: "tip"))
            .appendQueryParameter("cu", "INR")
        if (amount != null) b.appendQueryParameter("am", amount.toString())
        return b.build().toString()
    }

    fun qr(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    /** Saves the QR as a PNG in Pictures/DalnoRio. */
    fun saveQr(ctx: Context, bmp: Bitmap, name: String): Boolean = runCatching {
        val v = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DalnoRio")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)!!
        ctx.contentResolver.openOutputStream(uri)!!.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)

    /** A look shown on the floating bot for 15 seconds. */
    var tryOn: Map<String, String>? = null
        private set
    private val main = Handler(Looper.getMainLooper())
    private val endTryOn = Runnable { tryOn = null; Bot.listeners.forEach { it() } }

    fun tryOn(look: Map<String, String>) {
        main.removeCallbacks(endTryOn)
        tryOn = look
        Bot.listeners.forEach { it() }
        main.postDelayed(endTryOn, 15_000)
    }
}
