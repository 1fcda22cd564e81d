package com.rensavio.launcher.assets

import android.content.Context
import java.io.File

/** Reads what of the configured assets is installed under [AssetManagementConfig.rootDir]. */
object AssetStorage {

    fun state(context: Context, config: AssetManagementConfig): AssetInstallState {
        val root = config.rootDir(context)
        val common = component(root, config.requiredPaths)
        // A tier counts only beside the common files.
        fun tier(paths: List<String>) = component(root, paths).let { it.copy(installed = it.installed && common.installed) }
        return AssetInstallState(common, tier(config.highTier.relativePaths), tier(config.lowTier.relativePaths))
    }

    /** The same answer as [state] gives, from the paths' presence alone, without sizing the files. */
    fun anyTierReady(context: Context, config: AssetManagementConfig): Boolean {
        val root = config.rootDir(context)
        return present(root, config.requiredPaths) &&
            (present(root, config.highTier.relativePaths) || present(root, config.lowTier.relativePaths))
    }

    /**
     * The tier to launch with: [chosen] when installed; with autoSelect, otherwise an installed
     * tier (the default first); else [chosen] as it is.
     */
    fun effectiveTier(chosen: String, state: AssetInstallState, config: AssetManagementConfig): String {
        if (!config.autoSelect || state.tierInstalled(chosen, config)) return chosen
        return listOf(config.defaultTier, config.highTier.value, config.lowTier.value)
            .firstOrNull { state.tierInstalled(it, config) } ?: chosen
    }

    private fun present(root: File?, paths: List<String>) = root != null && paths.all { File(root, it).exists() }

    private fun component(root: File?, paths: List<String>): AssetComponentState {
        val present = present(root, paths)
        val files = if (root == null) emptyList() else paths.flatMap { File(root, it).walkTopDown().filter(File::isFile).toList() }
        return AssetComponentState(present, files.sumOf { it.length() }, files.size.toLong())
    }
}
