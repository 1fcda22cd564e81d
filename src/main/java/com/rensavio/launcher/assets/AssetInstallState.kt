/*
 * Holds install state per component and reports whether a configured tier is installed.
 */
package com.rensavio.launcher.assets

data class AssetInstallState(
    val common: AssetComponentState,
    val high: AssetComponentState,
    val low: AssetComponentState,
) {
    /**
     * Any value that matches neither tier returns false.
     */
    fun tierInstalled(value: String, config: AssetManagementConfig): Boolean = when (value) {
        config.highTier.value -> high.installed
        config.lowTier.value -> low.installed
        else -> false
    }
}
