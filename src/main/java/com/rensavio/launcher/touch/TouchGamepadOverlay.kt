package com.rensavio.launcher.touch

import android.app.Activity
import android.view.ViewGroup

/** The touch pad drawn over the game, one at a time. */
object TouchGamepadOverlay {
    private var view: TouchGamepadView? = null

    /** Adds the pad over [activity] when the installed config and [settings] enable it. */
    @JvmStatic
    fun attach(activity: Activity, settings: TouchGamepadSettings.Settings, sink: TouchGamepadSink) {
        detach()
        val config = TouchGamepadHost.config ?: return
        if (!settings.enabled) return
        view = TouchGamepadView(activity, config, settings, sink).also {
            activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    @JvmStatic
    fun releaseControls() {
        view?.releaseAll()
    }

    @JvmStatic
    fun detach() {
        view?.let {
            it.releaseAll()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        view = null
    }
}
