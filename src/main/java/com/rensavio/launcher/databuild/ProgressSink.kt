package com.rensavio.launcher.databuild

/** Reports build progress and tracks cancellation. */
interface ProgressSink {
    fun report(progress: BuildProgress)
    /**
     * Whether cancellation was asked for; the build checks it as it runs.
     */
    val isCancelled: Boolean
}
