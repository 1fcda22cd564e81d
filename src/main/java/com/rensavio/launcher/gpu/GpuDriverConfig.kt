package com.rensavio.launcher.gpu

/** How the GPU driver screen is reached from the launcher. */
enum class GpuDriverEntry {
    /** No visible button: holding the launcher icon opens the screen. */
    HIDDEN_ICON_HOLD,
}

/** The custom GPU driver feature; the selected driver's value is saved under [prefsKey]. */
data class GpuDriverConfig(
    val entry: GpuDriverEntry,
    val enabled: Boolean = true,
    val prefsKey: String = "gpu_driver",
)
