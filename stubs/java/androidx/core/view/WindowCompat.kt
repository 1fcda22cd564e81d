// Stand-in for AndroidX core's WindowCompat (not served by any registry here), on the framework's own Window API.
package androidx.core.view

import android.view.View
import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) = window.setDecorFitsSystemWindows(fits)

    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window.insetsController ?: view.windowInsetsController)
}
