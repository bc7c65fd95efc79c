/*
 * Cleans up after a plane animation ends: it removes the plane and each trail view from the
 * service's window manager, ignoring failures, then runs the follow-up action.
 */
package ai.dalnorio.companion

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView

// Tear down the plane + trail, then run the follow-up action.
internal class FlyPlaneListener(
    private val trail: List<View>,
    private val then: () -> Unit,
    private val service: FloatingService,
    private val plane: ImageView,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(a: Animator) {
        try { service.wm.removeView(plane) } catch (_: Throwable) {}
        for (dot in trail) {
            try { service.wm.removeView(dot) } catch (_: Throwable) {}
        }
        // Runs even when a removal failed, since each removal catches its own error.
        then()
    }
}
