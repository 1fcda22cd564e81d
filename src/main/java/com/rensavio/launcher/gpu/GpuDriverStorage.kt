package com.rensavio.launcher.gpu

import android.content.Context
import android.net.Uri

/** An installed Vulkan driver; [selectionValue] is what the prefs store when it is selected. */
data class GpuDriver(
    val label: String,
    val selectionValue: String,
    val imported: Boolean,
    val vendor: String?,
    val version: String?,
    val description: String?,
    val libraryName: String,
)

object GpuDriverStorage {
    fun importZip(context: Context, config: GpuDriverConfig, uri: Uri): Result<GpuDriver> = TODO("issue: gpu")
    fun ensureBundled(context: Context, config: GpuDriverConfig): Result<Unit> = TODO("issue: gpu")
    fun list(context: Context, config: GpuDriverConfig): List<GpuDriver> = TODO("issue: gpu")
    fun delete(context: Context, config: GpuDriverConfig, driver: GpuDriver): Boolean = TODO("issue: gpu")
}
