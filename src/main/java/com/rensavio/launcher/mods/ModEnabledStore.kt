package com.rensavio.launcher.mods

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * The mods the user switched on: the master switch in the launcher prefs, and the config's state
 * file, one guid per line (`#` starts a comment), always holding the dependency closure of the
 * enabled mods.
 */
object ModEnabledStore {
    const val KEY_MASTER = "mods_enabled"

    fun masterEnabled(context: Context, prefs: SharedPreferences, spec: ModManagementConfig): Boolean =
        prefs.getBoolean(KEY_MASTER, spec.defaultEnabled)

    fun setMasterEnabled(prefs: SharedPreferences, on: Boolean) {
        prefs.edit().putBoolean(KEY_MASTER, on).apply()
    }

    /** Every guid in the state file, libraries included. */
    fun enabledGuids(context: Context, spec: ModManagementConfig): Set<String> =
        spec.stateFile(context)?.takeIf { it.isFile }?.readLines()
            ?.map { it.substringBefore('#').trim() }?.filterTo(LinkedHashSet()) { it.isNotEmpty() } ?: emptySet()

    /** Installed: its plugin folder exists or it is registered otherwise. */
    fun installed(context: Context, spec: ModManagementConfig, mod: ModEntry): Boolean =
        spec.pluginDir(context, mod.guid)?.isDirectory == true || mod.registered?.invoke(context) == true

    /** Installed and its required files present. */
    fun runnable(context: Context, spec: ModManagementConfig, mod: ModEntry): Boolean =
        installed(context, spec, mod) && mod.requiredFiles?.invoke(context)?.all(File::exists) != false

    /** The mods enabled in the state file that can run, in the config's order. */
    fun runnableMods(context: Context, prefs: SharedPreferences, spec: ModManagementConfig): List<String> {
        val enabled = enabledGuids(context, spec)
        return spec.mods.filter { it.guid in enabled && runnable(context, spec, it) }.map { it.guid }
    }

    /** [guids] with everything they need, following the config's dependencies. */
    fun closure(spec: ModManagementConfig, guids: Collection<String>): Set<String> {
        val out = LinkedHashSet<String>()
        val queue = ArrayDeque(guids)
        while (queue.isNotEmpty()) {
            val guid = queue.removeFirst()
            if (out.add(guid)) spec.dependencies[guid]?.let(queue::addAll)
        }
        return out
    }

    /** Switches [guid] on or off and rewrites the state file with the closure of the enabled mods. */
    fun setEnabled(context: Context, spec: ModManagementConfig, guid: String, on: Boolean) {
        val file = spec.stateFile(context) ?: return
        val mods = spec.mods.map { it.guid }.filter { it in enabledGuids(context, spec) }.toMutableSet()
        if (on) mods += guid else mods -= guid
        file.parentFile?.mkdirs()
        file.writeText(closure(spec, spec.mods.map { it.guid }.filter { it in mods }).joinToString("\n", postfix = "\n"))
    }
}
