package com.rensavio.launcher

import android.app.Activity
import android.content.Context
import com.rensavio.launcher.assets.AssetManagementConfig
import com.rensavio.launcher.databuild.DataBuildConfig
import com.rensavio.launcher.gpu.GpuDriverConfig
import com.rensavio.launcher.mods.ModManagementConfig
import java.io.File

/** Everything a product tells the launcher about itself; installed once through [LauncherHost]. */
class LauncherConfig(
    val title: String,
    val tagline: String,
    /** The line under the title, computed each time the launcher screen shows. */
    val subtitle: (Context) -> String,
    val appLabel: String,
    val gameId: String,
    /** The SharedPreferences file that holds the option values, under each option's key. */
    val prefsName: String,
    val saveGlobs: List<String>,
    val userDataDirOverride: ((Context) -> File?)? = null,
    val preImportMarkerNames: Set<String> = emptySet(),
    val requireSaveImport: Boolean = false,
    val settings: List<LauncherOption> = emptyList(),
    val screens: List<LauncherOptionScreen> = emptyList(),
    val assetManagement: AssetManagementConfig? = null,
    val dataBuild: DataBuildConfig? = null,
    val gpuDriverManagement: GpuDriverConfig? = null,
    val modManagement: ModManagementConfig? = null,
    /** The Activity that Play starts. */
    val gameActivity: Class<out Activity>,
    val preparedCulture: String = "",
    val iconRes: Int = 0,
    val gameProcessSuffix: String = "",
    val usesGuestEnvOverlay: Boolean = false,
    val windowShield: Boolean = false,
)
