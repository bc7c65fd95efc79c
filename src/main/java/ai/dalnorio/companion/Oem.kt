package ai.dalnorio.companion

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * OEM permission navigator.
 *
 * Vendor ROMs keep the pop-up / autostart switches behind their own security
 * screens with their own component names. So we try a list of known candidates
 * and open the first one that starts. The plain application-details settings
 * screen is always the last entry.
 */
object Oem {
    /**
     * Read once and lowercased, so the brand checks ignore case.
     */
    private val brand = Build.MANUFACTURER.lowercase()

    /**
     * Redmi and Poco devices count as Xiaomi family.
     */
    val isXiaomi get() = brand in listOf("xiaomi", "redmi", "poco")

    /**
     * On Xiaomi-family devices, asks the vendor app-op 10021 via reflection whether
     * pop-ups are allowed. Returns null on other brands or when the check fails —
     * callers then fall back to [Settings.canDrawOverlays].
     */
    fun xiaomiPopupAllowed(c: android.content.Context): Boolean? {
        if (!isXiaomi) return null
        // The int-op overload is looked up by reflection. Any failure, including a missing method,
        // a null service or a non-Int result, gives null rather than a wrong answer.
        return try {
            val aom = c.getSystemService(android.app.AppOpsManager::class.java)
            // The op counts as allowed only when the result is AppOpsManager.MODE_ALLOWED;
            // every other mode means not allowed.
            val m =
                android.app.AppOpsManager::class.java.getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                )
            (m.invoke(aom, 10021, android.os.Process.myUid(), c.packageName) as Int) == android.app.AppOpsManager.MODE_ALLOWED
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Components to try, most-specific first, ending with the app-details screen.
     */
    fun permissionIntents(c: android.content.Context): List<Intent> {
        val pkg = c.packageName
        // Order within each list is the try order; the first entry that starts wins.
        val oem: List<Intent> =
            when {
                isXiaomi ->
                    listOf(
                        Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity",
                            ).putExtra(
                                "extra_pkgname",
                                pkg,
                            ),
                        Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                            ).putExtra(
                                "extra_pkgname",
                                pkg,
                            ),
                        comp(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity",
                        ),
                    )
                // The two floating-window lists are tried before the startup and chain-launch
                // screens.
                brand in listOf("oppo", "realme", "oneplus") ->
                    listOf(
                        comp(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity",
                        ),
                        comp(
                            "com.oppo.safe",
                            "com.oppo.safe.permission.floatwindow.FloatWindowListActivity",
                        ),
                        comp(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.startupapp.StartupAppListActivity",
                        ),
                        comp(
                            "com.oneplus.security",
                            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
                        ),
                    )
                // Only the first entry carries the package extra.
                brand in listOf("vivo", "iqoo") ->
                    listOf(
                        comp(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity",
                        ).putExtra("packagename", pkg),
                        comp(
                            "com.iqoo.secure",
                            "com.iqoo.secure.ui.phoneoptimize.FloatWindowManager",
                        ),
                        comp(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                        ),
                    )
                brand in listOf("huawei", "honor") ->
                    listOf(
                        comp(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                        ),
                        comp(
                            "com.huawei.systemmanager",
                            "com.huawei.permissionmanager.ui.MainActivity",
                        ),
                    )
                // Samsung has just the battery screen before the app-details fallback.
                brand == "samsung" ->
                    listOf(
                        comp(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity",
                        ),
                    )
                else -> emptyList()
            }
        // Last resort on every device: this app's own settings page.
        return oem +
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$pkg"),
            )
    }

    /**
     * Explicit component only: no action and no package extra.
     */
    private fun comp(
        p: String,
        cls: String,
    ) = Intent().setComponent(ComponentName(p, cls))

    /** Opens the first screen that starts; false if none did. */
    fun openPermissionScreen(c: android.content.Context): Boolean {
        // The app-details screen is always the last candidate, so it is tried only after every
        // vendor screen fails.
        for (intent in permissionIntents(c)) {
            val ok =
                try {
                    // NEW_TASK is required because c may be a non-Activity context such as a
                    // service or receiver. A component that is not installed throws, and the loop
                    // moves on to the next one.
                    c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (_: Throwable) {
                    false
                }
            if (ok) return true
        }
        // Reached only when every candidate, app details included, threw.
        return false
    }
}
