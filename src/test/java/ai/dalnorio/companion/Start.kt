package ai.dalnorio.companion

import ai.dalnorio.standin.StandInServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start (README): opens the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        System.setProperty("dalnorio.api", StandInServer.start())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${launch.component!!.flattenToShortString()} (service: ${System.getProperty("dalnorio.api")})")
        texts(activity.window.decorView).forEach(::println)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("== dialog")
            texts(d.window!!.decorView).forEach(::println)
        }
    }

    /**
     * Hidden views are skipped with their whole subtree. An empty text view is shown by its hint
     * in brackets, and blank results are dropped.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.let { "[$it]" } ?: "" }).filter { it.isNotBlank() }
        else -> emptyList()
    }
}
