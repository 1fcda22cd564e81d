package com.wellenor.hades2

import android.content.Context
import android.os.Build
import com.rensavio.launcher.LauncherHost

/**
 * Sets the bcn_texture_compatibility option once, when the user never set it: on for Qualcomm's
 * chips, whose Adreno GPUs cannot sample BCn textures, off elsewhere.
 */
object GpuBcnDefault {
    fun applyIfUnset(context: Context) {
        val prefs = context.getSharedPreferences(LauncherHost.config.prefsName, Context.MODE_PRIVATE)
        if (prefs.contains(HadesIIApplication.OPTION_BCN_TEXTURE_COMPATIBILITY)) return
        prefs.edit().putString(HadesIIApplication.OPTION_BCN_TEXTURE_COMPATIBILITY, defaultFor(Build.SOC_MANUFACTURER)).apply()
    }

    internal fun defaultFor(socManufacturer: String?): String =
        if (socManufacturer.equals("Qualcomm", ignoreCase = true) || socManufacturer.equals("QTI", ignoreCase = true)) "1" else "0"
}
