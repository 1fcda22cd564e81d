package com.rensavio.launcher.touch

import android.app.Activity
import android.content.Intent
import com.rensavio.launcher.LauncherOption
import com.rensavio.launcher.LauncherOptionChoice
import com.rensavio.launcher.LauncherOptionControl

/** The touch pad's settings for one game launch, from the launcher's touchpad_* options. */
object TouchGamepadSettings {
    const val KEY_VIBRATION = "touchpad_vibration"

    class Settings(val enabled: Boolean)

    @JvmStatic fun resolve(activity: Activity, intent: Intent?): Settings = TODO("issue: pad")

    /** The vibration toggle, listed on [screen]. */
    fun vibrationOption(label: String, hint: String, screen: String?, default: Boolean, offLabel: String, onLabel: String) =
        LauncherOption(KEY_VIBRATION, label, hint,
            listOf(LauncherOptionChoice("off", offLabel), LauncherOptionChoice("on", onLabel)),
            if (default) "on" else "off", screen, LauncherOptionControl.TOGGLE)
}
