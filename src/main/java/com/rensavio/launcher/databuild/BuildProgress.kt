package com.rensavio.launcher.databuild

/** One progress snapshot of a build: a phase, the current item, and file and byte counts (0 when unknown). */
data class BuildProgress(
    val phase: String,
    val label: String = "",
    val units: Long = 0L,
    val totalUnits: Long = 0L,
    val bytes: Long = 0L,
    val totalBytes: Long = 0L,
)
