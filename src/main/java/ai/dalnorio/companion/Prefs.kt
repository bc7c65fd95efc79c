/*
 * Reads and writes the enabled flag in the private "dalnorio" preferences, which is false until
 * set.
 */
package ai.dalnorio.companion

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("dalnorio", Context.MODE_PRIVATE)
    fun enabled(c: Context) = sp(c).getBoolean("enabled", false)
    /**
     * Saves asynchronously with apply.
     */
    fun setEnabled(
        c: Context,
        v: Boolean,
    ) = sp(c).edit().putBoolean("enabled", v).apply()
}
