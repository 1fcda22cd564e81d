package com.rensavio.launcher.assets

import android.content.Context
import java.io.File

/**
 * The game's installed assets: [requiredPaths] every install needs, and two tiers, each a set of
 * paths under [rootDir]. The chosen tier is saved under [optionKey].
 */
class AssetManagementConfig(
    val gameSubdir: String,
    val rootDir: (Context) -> File?,
    val requiredPaths: List<String>,
    val highTier: AssetTierConfig,
    val lowTier: AssetTierConfig,
    val optionKey: String,
    val defaultTier: String,
    /** When the chosen tier is not installed, pick an installed one instead. */
    val autoSelect: Boolean = false,
    /** Extra status lines shown under the tiers. */
    val statusLines: (Context) -> List<String> = { emptyList() },
)
