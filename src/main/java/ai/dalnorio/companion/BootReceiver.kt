package ai.dalnorio.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** Restart the floating bubble after a reboot — only if it was on and overlay permission is granted. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Any other action delivered here is ignored.
        if (i.action != Intent.ACTION_BOOT_COMPLETED) return
        if (Prefs.enabled(c) && Settings.canDrawOverlays(c)) {
            // Any start failure is swallowed so onReceive always returns normally.
            try { FloatingService.start(c) } catch (_: Throwable) { /* start failures are ignored */ }
        }
    }
}
