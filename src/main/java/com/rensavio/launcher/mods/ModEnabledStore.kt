package com.rensavio.launcher.mods

import android.content.Context
import android.content.SharedPreferences

/** The mods the user switched on, in the config's state file. */
object ModEnabledStore {
    fun masterEnabled(context: Context, prefs: SharedPreferences, spec: ModManagementConfig): Boolean = TODO("issue: mods")
    fun runnableMods(context: Context, prefs: SharedPreferences, spec: ModManagementConfig): List<String> = TODO("issue: mods")
}
