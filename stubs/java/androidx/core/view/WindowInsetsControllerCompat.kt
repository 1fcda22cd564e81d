// Stand-in for AndroidX core's WindowInsetsControllerCompat, forwarding to the framework's WindowInsetsController.
package androidx.core.view

import android.view.WindowInsetsController

/**
 * A null controller makes these calls do nothing, unlike AndroidX's class, which always works
 * through the window.
 */
class WindowInsetsControllerCompat(private val controller: WindowInsetsController?) {
    fun setSystemBarsBehavior(behavior: Int) {
        controller?.systemBarsBehavior = behavior
    }

    fun hide(types: Int) {
        controller?.hide(types)
    }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
