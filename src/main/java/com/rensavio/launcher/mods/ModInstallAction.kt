package com.rensavio.launcher.mods

import android.content.Context
import com.rensavio.launcher.databuild.ProgressSink

/**
 * One install step; run reports its outcome as a Result and writes progress to the ProgressSink.
 */
data class ModInstallAction(
    val label: String,
    val confirmWhenInstalled: String,
    val run: (ctx: Context, log: ProgressSink) -> Result<Unit>,
    val hint: String = "",
    val isInstalled: ((Context) -> Boolean)? = null,
    val doneMessage: String = "",
    // Optional check that runs before installing: a notice for the user, or null when all is well.
    val preflight: ((Context) -> PreflightNotice?)? = null,
)
