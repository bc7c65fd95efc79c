package ai.dalnorio.companion

import android.app.Application
import android.content.Context

/** Stores the last uncaught crash's stack trace, then hands it on to the previous handler. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // commit() writes synchronously, so the trace reaches disk before the process dies; only
        // the first 1500 characters are kept.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            getSharedPreferences("dalnorio", Context.MODE_PRIVATE).edit()
                .putString("lastCrash", e.stackTraceToString().take(1500)).commit()
            // prev may be null; when present, it still gets the crash.
            prev?.uncaughtException(t, e)
        }
    }
}
