/*
 * Holds one asset component's install flag with its byte and file counts.
 */
package com.rensavio.launcher.assets

data class AssetComponentState(
    val installed: Boolean,
    val bytes: Long,
    val files: Long,
)
