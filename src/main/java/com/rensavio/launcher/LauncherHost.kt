package com.rensavio.launcher

/**
 * Process-wide holder for the running launcher's [LauncherConfig].
 *
 * The launcher Activities are generic across products, so they read product settings (such as
 * the prefs name) from here. The configuration is supplied once, from the host app's [Application],
 * via [install], and read everywhere else via [config].
 */
object LauncherHost {
    /**
     * Volatile so a config installed on one thread is seen by reads on any other.
     */
    @Volatile private var current: LauncherConfig? = null

    /** Wire in the host app's launcher configuration. Call once, before any launcher Activity starts. */
    fun install(config: LauncherConfig) {
        // A later call replaces the earlier config.
        current = config
    }

    /** The installed launcher configuration. Throws if [install] was never called. */
    val config: LauncherConfig
        get() = current ?: error(
            "LauncherHost.install(LauncherConfig(...)) was never called. " +
                "Call it from your Application.onCreate() before any com.rensavio.launcher Activity starts. " +
                "See docs/INTEGRATION.md."
        )
}
