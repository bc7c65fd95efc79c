package ai.dalnorio.companion

import ai.dalnorio.standin.StandInServer
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// Test helpers: the app's host is Robolectric, its service the stand-in server.

val app get() = RuntimeEnvironment.getApplication()

/** Points the app at the stand-in server. */
fun serve() { System.setProperty("dalnorio.api", StandInServer.start()) }

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [done] holds, for work that crosses a background thread. */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** MainActivity as Android starts it; a named bot skips the first-open dialog. */
fun launch(intent: Intent? = null, name: String? = "Chiku"): ActivityController<MainActivity> {
    name?.let { Bot.set(app, "name", it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

/** The kind and verdict of the one check in the history. */
fun checked(c: Context) = Bot.history(c).single().let { listOf(it.getString("kind"), it.getString("verdict")) }

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Hands a picked picture back to the activity's latest picker. */
fun Activity.pick(uri: Uri) {
    val s = shadowOf(this)
    s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

fun dialog(): Dialog = ShadowDialog.getLatestDialog()

/** Every view under [v], itself first, in layout order. */
fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()
inline fun <reified T : View> all(v: View): List<T> = tree(v).filterIsInstance<T>()

inline fun <reified T : View> Dialog.all(): List<T> = all<T>(window!!.decorView)
fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }
fun Dialog.button(label: String) = all<TextView>().first { it.text.toString().contains(label) }

/** A PNG file as a picker hands it on; [draw] paints on white. */
fun picture(w: Int, h: Int, draw: (Canvas) -> Unit = {}): Uri = png(
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { Canvas(it).apply { drawColor(Color.WHITE); draw(this) } })

fun png(bmp: Bitmap): Uri {
    val f = File.createTempFile("picture", ".png").apply { deleteOnExit() }
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(f)
}

fun textPicture(text: String) = picture(1000, 160) {
    it.drawText(text, 20f, 90f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f })
}

fun qrPicture(text: String) = png(Premium.qr(text, 300))
