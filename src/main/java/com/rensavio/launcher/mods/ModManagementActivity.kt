/*
 * Starting from `LauncherHost.config.modManagement`, the screen builds its rows from
 * `ModEnabledStore` in `showMods`, which is called again after every install. An install runs in
 * the order `confirm`, then the preflight dialog, then `install`. The install action runs on a
 * worker thread and reports through a `ProgressSink`. The sink forwards each report to the main
 * thread and reads the `cancelled` flag, which the Cancel button sets.
 */
package com.rensavio.launcher.mods

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.rensavio.launcher.LauncherHost
import com.rensavio.launcher.R
import com.rensavio.launcher.databuild.BuildProgress
import com.rensavio.launcher.databuild.ProgressSink
import com.rensavio.launcher.OptionRows
import com.rensavio.launcher.ui.ProgressPanel
import com.rensavio.launcher.ui.ScreenChrome

/**
 * The mods screen: the master switch, a switch per mod (off and explained when the mod cannot
 * run), the libraries each pulls in, and the install action with its confirmations and progress.
 * Shown only when the config's launch check passes; its disabled message otherwise.
 */
class ModManagementActivity : AppCompatActivity() {

    /**
     * `requireNotNull` throws when the config has no mod management, so `onCreate` checks for null
     * before it first reads this.
     */
    private val spec get() = requireNotNull(LauncherHost.config.modManagement)
    private val prefs get() = getSharedPreferences(LauncherHost.config.prefsName, MODE_PRIVATE)
    private lateinit var progress: ProgressPanel
    @Volatile private var cancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after `finish` matters, because the lines below read `spec`, which would
        // throw.
        if (LauncherHost.config.modManagement == null) { finish(); return }
        setContentView(R.layout.activity_mod_management)
        ScreenChrome.install(this, getString(R.string.pl_mods_title))
        progress = ProgressPanel(this)
        // Only an explicit `false` hides the content; a null `launchReady` counts as ready.
        if (spec.launchReady?.invoke(this) == false) {
            findViewById<View>(R.id.pl_mods_content).visibility = View.GONE
            findViewById<TextView>(R.id.pl_mods_disabled).apply { visibility = View.VISIBLE; text = spec.disabledMessage }
            return
        }
        findViewById<MaterialSwitch>(R.id.pl_mods_master).apply {
            isChecked = ModEnabledStore.masterEnabled(this@ModManagementActivity, prefs, spec)
            // This writes only the prefs flag; the state file is left as it is.
            setOnCheckedChangeListener { _, on -> ModEnabledStore.setMasterEnabled(prefs, on) }
        }
        spec.installAction?.let { action ->
            findViewById<TextView>(R.id.pl_mods_install).apply { text = action.label; setOnClickListener { confirm(action) } }
            OptionRows.goneIfBlank(findViewById<TextView>(R.id.pl_mods_install_hint), action.hint)
        } ?: run { findViewById<View>(R.id.pl_mods_install).visibility = View.GONE }
        // Cancel only raises the flag, so the action stops only if it polls `isCancelled`.
        findViewById<View>(R.id.pl_mods_cancel).setOnClickListener { cancelled = true }
        showMods()
    }

    private fun showMods() {
        val list = findViewById<LinearLayout>(R.id.pl_mods_list)
        // The list is cleared first, so calling this again after an install replaces the rows
        // instead of adding duplicates.
        list.removeAllViews()
        val enabled = ModEnabledStore.enabledGuids(this, spec)
        for (mod in spec.mods) {
            val runnable = ModEnabledStore.runnable(this, spec, mod)
            list.addView(MaterialSwitch(this).apply {
                text = mod.name
                isEnabled = runnable
                // A mod that cannot run shows as off and locked, even when the state file lists
                // it.
                isChecked = runnable && mod.guid in enabled
                // Each toggle rewrites the state file with the dependency closure, but the rows
                // are not rebuilt.
                setOnCheckedChangeListener { _, on -> ModEnabledStore.setEnabled(this@ModManagementActivity, spec, mod.guid, on) }
            })
            // The closure's insertion-ordered set starts with the mod itself, so `drop(1)` leaves
            // only what it needs. For example, A needing B and C gives [A, B, C], then [B, C],
            // each shown by its `libraryNames` entry or its raw guid.
            val needs = ModEnabledStore.closure(spec, listOf(mod.guid)).drop(1).map { spec.libraryNames[it] ?: it }
            // Blank entries here are dropped when the text is joined, so a mod with no hint, note
            // or needs gets an empty line.
            val lines = listOf(mod.hint, mod.note,
                if (runnable) "" else mod.unavailableMessage.ifBlank { getString(R.string.pl_mods_unavailable) },
                if (needs.isEmpty()) "" else getString(R.string.pl_mods_needs, needs.joinToString(", ")))
            list.addView(TextView(this).apply { text = lines.filter { it.isNotBlank() }.joinToString("\n") })
        }
    }

    /** The reinstall confirmation when installed, then the preflight notice, then the install. */
    private fun confirm(action: ModInstallAction) {
        // The preflight step is a lambda so that both branches below share it. A null notice
        // installs at once; otherwise the install waits for the notice's continue button.
        val preflight = { action.preflight?.invoke(this)?.let { notice ->
            MaterialAlertDialogBuilder(this).setTitle(notice.title).setMessage(notice.body)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(notice.continueLabel) { _, _ -> install(action) }.show()
        } ?: install(action) }
        // When `isInstalled` is null or false, the reinstall dialog is skipped and the preflight
        // runs directly.
        if (action.isInstalled?.invoke(this) == true) {
            MaterialAlertDialogBuilder(this).setTitle(R.string.pl_mods_reinstall_title).setMessage(action.confirmWhenInstalled)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(action.label) { _, _ -> preflight() }.show()
        } else preflight()
    }

    private fun install(action: ModInstallAction) {
        // The flag is reset so that a Cancel from an earlier run does not stop this one.
        cancelled = false
        findViewById<View>(R.id.pl_mods_install).isEnabled = false
        findViewById<View>(R.id.pl_mods_cancel).visibility = View.VISIBLE
        findViewById<TextView>(R.id.pl_mods_result).text = ""
        progress.show(getString(R.string.pl_mods_installing))
        val sink = object : ProgressSink {
            // Reports arrive on the worker thread, so views are touched only inside
            // `runOnUiThread`. The qualified `progress` is needed because the parameter shadows
            // the panel field.
            override fun report(progress: BuildProgress) = runOnUiThread { this@ModManagementActivity.progress.render(progress) }
            override val isCancelled get() = cancelled
        }
        Thread {
            val result = action.run(this, sink)
            runOnUiThread {
                progress.hide()
                findViewById<View>(R.id.pl_mods_install).isEnabled = true
                findViewById<View>(R.id.pl_mods_cancel).visibility = View.GONE
                // On success this shows `doneMessage`, or the default text when it is blank. On
                // failure it shows the exception's message, or its class name when there is no
                // message.
                findViewById<TextView>(R.id.pl_mods_result).text = result.fold(
                    { action.doneMessage.ifBlank { getString(R.string.pl_mods_installed) } },
                    { getString(R.string.pl_mods_failed, it.message ?: it.javaClass.simpleName) })
                // The rows are rebuilt so that mods the install made runnable become switchable.
                showMods()
            }
        }.start()
    }
}
