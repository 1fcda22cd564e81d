// Stand-in for AndroidX core's WindowInsetsCompat.Type, forwarding to the framework's WindowInsets.Type.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}
