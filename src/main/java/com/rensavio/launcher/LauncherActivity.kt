package com.rensavio.launcher

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.rensavio.launcher.assets.AssetInstallState
import com.rensavio.launcher.assets.AssetStorage
import com.rensavio.launcher.databuild.DataBuildActivity
import com.rensavio.launcher.databuild.DataBuildStorage
import com.rensavio.launcher.gpu.GpuDriverEntry
import com.rensavio.launcher.gpu.GpuDriverStorage
import com.rensavio.launcher.log.CrashReporter
import com.rensavio.launcher.log.LauncherLog
import com.rensavio.launcher.mods.ModEnabledStore
import com.rensavio.launcher.mods.ModManagementActivity

/**
 * The launcher screen, the app's start: title, subtitle and icon from [LauncherHost.config], the
 * main settings rows, one button per option screen, the asset tiers, the Show FPS and Debug log
 * toggles, and Play, which starts the config's game Activity with the chosen values as extras.
 */
class LauncherActivity : AppCompatActivity() {

    private val config get() = LauncherHost.config
    private val prefs: SharedPreferences get() = getSharedPreferences(config.prefsName, MODE_PRIVATE)
    private lateinit var tierRow: LinearLayout
    /** What of the assets is installed, read on resume: assets change only on other screens. */
    private lateinit var assetState: AssetInstallState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        findViewById<TextView>(R.id.pl_launcher_title).text = config.title
        findViewById<ImageView>(R.id.pl_launcher_icon).apply {
            if (config.iconRes != 0) setImageResource(config.iconRes)
            // The GPU driver screen has no button: holding the icon opens it.
            if (config.gpuDriverManagement?.let { it.enabled && it.entry == GpuDriverEntry.HIDDEN_ICON_HOLD } == true)
                setOnLongClickListener { startActivity(Intent(this@LauncherActivity, GpuDriverManagementActivity::class.java)); true }
        }
        val rows = findViewById<LinearLayout>(R.id.pl_launcher_settings)
        config.settings.filter { it.screen == null }.forEach { addOption(this, rows, it) }
        config.screens.forEach { screen ->
            rows.addView(MaterialButton(this).apply {
                text = screen.title
                setOnClickListener {
                    startActivity(Intent(this@LauncherActivity, OptionScreenActivity::class.java)
                        .putExtra(OptionScreenActivity.EXTRA_SCREEN, screen.key))
                }
            })
        }
        // The asset tier row, filled on each resume as an import may have changed it.
        tierRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        rows.addView(tierRow)
        toggle(R.id.pl_launcher_show_fps, KEY_SHOW_FPS)
        toggle(R.id.pl_launcher_debug_log, KEY_DEBUG_LOG) { LauncherLog.enabled = it }
        LauncherLog.enabled = prefs.getBoolean(KEY_DEBUG_LOG, false)
        CrashReporter.reportGameExits(application)
        findViewById<View>(R.id.pl_launcher_play).setOnClickListener { startActivity(playIntent()) }
        findViewById<View>(R.id.pl_launcher_import).apply {
            visibility = if (config.dataBuild?.showOnMainScreen == true) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent(this@LauncherActivity, DataBuildActivity::class.java)) }
        }
        findViewById<View>(R.id.pl_launcher_mods).apply {
            visibility = if (config.modManagement != null) View.VISIBLE else View.GONE
            setOnClickListener { startActivity(Intent(this@LauncherActivity, ModManagementActivity::class.java)) }
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.pl_launcher_subtitle).text = config.subtitle(this)
        val ready = gameDataReady()
        findViewById<View>(R.id.pl_launcher_play).isEnabled = ready
        findViewById<View>(R.id.pl_launcher_play_hint).visibility = if (ready) View.GONE else View.VISIBLE
        config.assetManagement?.let { assets ->
            val state = AssetStorage.state(this, assets).also { assetState = it }
            val tiers = listOf(assets.highTier, assets.lowTier)
            tierRow.removeAllViews()
            addOption(this, tierRow, LauncherOption(assets.optionKey, getString(R.string.pl_launcher_asset_tier), null,
                tiers.map { LauncherOptionChoice(it.value, getString(if (state.tierInstalled(it.value, assets))
                    R.string.pl_launcher_tier_installed else R.string.pl_launcher_tier_missing, it.label)) },
                assets.defaultTier))
            findViewById<TextView>(R.id.pl_launcher_assets).text = assets.statusLines(this).joinToString("\n")
        }
    }

    /** The data build's launch check; false while a build runs. */
    private fun gameDataReady(): Boolean {
        val build = config.dataBuild ?: return true
        return !DataBuildStorage.buildInProgress(this, build) && build.launchReady?.invoke(this) != false
    }

    private fun toggle(id: Int, key: String, changed: (Boolean) -> Unit = {}) {
        findViewById<MaterialSwitch>(id).apply {
            isChecked = prefs.getBoolean(key, false)
            setOnCheckedChangeListener { _, on ->
                prefs.edit().putBoolean(key, on).apply()
                changed(on)
            }
        }
    }

    /** The game's intent: each chosen option's value, the asset tier, the toggles, the GPU driver and the mods. */
    fun playIntent(): Intent {
        val intent = Intent(this, config.gameActivity)
        // Only the options the user has chosen go; absent ones leave the game's defaults.
        for (option in config.settings) if (prefs.contains(option.key))
            intent.putExtra(LauncherContract.extraNameFor(option.key), valueOf(prefs, option))
        config.assetManagement?.let { assets ->
            val chosen = prefs.getString(assets.optionKey, null) ?: assets.defaultTier
            intent.putExtra(LauncherContract.extraNameFor(assets.optionKey),
                AssetStorage.effectiveTier(chosen, assetState, assets))
        }
        intent.putExtra(EXTRA_SHOW_FPS, prefs.getBoolean(KEY_SHOW_FPS, false))
        intent.putExtra(EXTRA_DEBUG_LOG, prefs.getBoolean(KEY_DEBUG_LOG, false))
        config.gpuDriverManagement?.let { gpu ->
            val selected = prefs.getString(gpu.prefsKey, "system")
            GpuDriverStorage.list(this, gpu).firstOrNull { it.selectionValue == selected }?.let {
                intent.putExtra("$PREFIX.GPU_DRIVER", it.selectionValue)
                    .putExtra("$PREFIX.GPU_DRIVER_DIR", it.directory.absolutePath)
                    .putExtra("$PREFIX.GPU_DRIVER_LIB", it.libraryName)
                    .putExtra("$PREFIX.GPU_DRIVER_LABEL", it.label)
            }
        }
        config.modManagement?.let { mods ->
            val enabled = if (ModEnabledStore.masterEnabled(this, prefs, mods)) ModEnabledStore.runnableMods(this, prefs, mods) else emptyList()
            intent.putExtra("$PREFIX.MODS_ENABLED", enabled.joinToString(","))
        }
        return intent
    }

    companion object {
        private const val PREFIX = "com.rensavio.launcher"
        const val EXTRA_SHOW_FPS = "$PREFIX.SHOW_FPS"
        const val EXTRA_DEBUG_LOG = "$PREFIX.DEBUG_LOG"
        const val KEY_SHOW_FPS = "show_fps"
        const val KEY_DEBUG_LOG = "debug_log"

        /** The saved value of [option], its default when unset or no longer a choice. */
        fun valueOf(prefs: SharedPreferences, option: LauncherOption): String =
            option.choices[option.indexOf(prefs.getString(option.key, null))].value

        /** Draws [option] into [container] with [OptionRows], saving each choice under its key. */
        fun addOption(activity: AppCompatActivity, container: LinearLayout, option: LauncherOption) {
            val prefs = activity.getSharedPreferences(LauncherHost.config.prefsName, MODE_PRIVATE)
            OptionRows.add(activity, container, option, option.indexOf(prefs.getString(option.key, null))) { index ->
                prefs.edit().putString(option.key, option.choices[index].value).apply()
            }
        }
    }
}
