/*
 * Describes one asset tier and throws IllegalArgumentException when constructed with an empty path
 * list.
 */
package com.rensavio.launcher.assets

data class AssetTierConfig(
    val value: String,
    val label: String,
    val importFolderName: String,
    val relativePaths: List<String>,
) {
    init {
        require(relativePaths.isNotEmpty()) { "Asset tier '$value' has no paths" }
    }
}
