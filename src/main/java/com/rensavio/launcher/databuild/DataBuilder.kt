package com.rensavio.launcher.databuild

import android.content.Context
import java.io.IOException

/** A data-build target. */
interface DataBuilder {

    /** Looks over the chosen sources and reports the build's current state. */
    fun inspect(
        context: Context,
        sources: Map<String, DataSource?>,
        cancelled: () -> Boolean
    ): Inspection

    /**
     * Runs the build described by [request], reporting through [progress] and checking
     * [cancelled]. Returns a list of names from the build.
     */
    @Throws(IOException::class)
    fun build(
        context: Context,
        request: BuildRequest,
        cancelled: () -> Boolean,
        progress: (BuildProgress) -> Unit
    ): List<String>
}
