package com.rensavio.launcher.mods

import android.content.Context
import java.io.File

/** One mod the user can switch on or off. */
data class ModEntry(
    val guid: String,
    val name: String,
    val hint: String = "",
    val requiresHades1: Boolean = false,
    /** Files that must exist for the mod to run. */
    val requiredFiles: ((Context) -> List<File>)? = null,
    /** True when the mod is registered by other means than its plugin folder. */
    val registered: ((Context) -> Boolean)? = null,
    val unavailableMessage: String = "",
    val note: String = "",
)

/** Shown before an install when its preflight finds something the user should know. */
data class PreflightNotice(val title: String, val body: String, val continueLabel: String)

/** The mod screen's configuration: the mods, the libraries they pull in, and where their state lives. */
class ModManagementConfig(
    val mods: List<ModEntry>,
    val libraries: List<String> = emptyList(),
    val sharedLibraries: List<String> = emptyList(),
    val libraryNames: Map<String, String> = emptyMap(),
    /** guid to the guids it needs. */
    val dependencies: Map<String, List<String>> = emptyMap(),
    /** The enabled-mods list, one guid per line. */
    val stateFile: (Context) -> File?,
    val pluginDir: (Context, String) -> File?,
    val extraDirs: (Context) -> List<File> = { emptyList() },
    /** The master switch's value until the user sets it. */
    val defaultEnabled: Boolean = true,
    val installAction: ModInstallAction? = null,
    val launchReady: ((Context) -> Boolean)? = null,
    val disabledMessage: String = "",
)
