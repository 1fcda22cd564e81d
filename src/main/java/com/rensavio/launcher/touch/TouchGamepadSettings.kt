package com.rensavio.launcher.touch

import android.app.Activity
import android.content.Intent
import android.view.InputDevice
import com.rensavio.launcher.LauncherContract
import com.rensavio.launcher.LauncherOption
import com.rensavio.launcher.LauncherOptionChoice
import com.rensavio.launcher.LauncherOptionControl
import com.rensavio.launcher.input.GamepadKeyPolicy

/** The touch pad's settings for one game launch, from the launcher's touchpad_* options. */
object TouchGamepadSettings {
    const val KEY_MODE = "touchpad_mode"
    const val KEY_OPACITY = "touchpad_opacity"
    const val KEY_SIZE = "touchpad_size"
    const val KEY_VIBRATION = "touchpad_vibration"

    /** [opacity] from 0 to 1, [sizeDp] the pad size that control diameters are fractions of. */
    class Settings(val enabled: Boolean, val opacity: Float, val sizeDp: Float, val vibration: Boolean)

    /** Mode "auto" (the default) means on while no game controller is connected. */
    @JvmStatic
    fun resolve(activity: Activity, intent: Intent?): Settings {
        val config = TouchGamepadHost.config
        fun extra(key: String) = intent?.getStringExtra(LauncherContract.extraNameFor(key))
        val enabled = config != null && when (extra(KEY_MODE)) {
            "on" -> true
            "off" -> false
            else -> !controllerConnected()
        }
        val size = extra(KEY_SIZE)?.toFloatOrNull() ?: config?.defaultSizeDp ?: 170f
        return Settings(
            enabled,
            extra(KEY_OPACITY)?.toFloatOrNull()?.div(100f) ?: config?.defaultOpacity ?: 0.75f,
            config?.sizeRangeDp?.let { size.coerceIn(it) } ?: size,
            extra(KEY_VIBRATION) != "off",
        )
    }

    private fun controllerConnected(): Boolean = InputDevice.getDeviceIds().any { id ->
        InputDevice.getDevice(id)?.let { !it.isVirtual && GamepadKeyPolicy.isGamepadSource(it.sources) } == true
    }

    /** The vibration toggle, listed on [screen]. */
    fun vibrationOption(label: String, hint: String, screen: String?, default: Boolean, offLabel: String, onLabel: String) =
        LauncherOption(KEY_VIBRATION, label, hint,
            listOf(LauncherOptionChoice("off", offLabel), LauncherOptionChoice("on", onLabel)),
            if (default) "on" else "off", screen, LauncherOptionControl.TOGGLE)
}
