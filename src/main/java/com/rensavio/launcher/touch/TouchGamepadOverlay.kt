package com.rensavio.launcher.touch

import android.app.Activity

/** The touch pad drawn over the game. */
object TouchGamepadOverlay {
    @JvmStatic fun attach(activity: Activity, settings: TouchGamepadSettings.Settings, sink: TouchGamepadSink): Unit = TODO("issue: pad")
    @JvmStatic fun detach(): Unit = TODO("issue: pad")
    @JvmStatic fun releaseControls(): Unit = TODO("issue: pad")
}
