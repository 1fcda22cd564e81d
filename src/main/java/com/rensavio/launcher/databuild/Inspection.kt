package com.rensavio.launcher.databuild

/** The build's current state, as returned by [DataBuilder.inspect]. */
data class Inspection(
    /** Per-slot status line. */
    val slotLines: Map<String, String> = emptyMap(),
    /** Per-slot problem message. */
    val slotProblems: Map<String, String> = emptyMap(),
    /** Per-slot non-blocking warning. */
    val slotWarnings: Map<String, String> = emptyMap(),
    val headline: String = "",
    val details: List<String> = emptyList(),
    /** Build variants on offer. */
    val variants: List<BuildVariant> = emptyList(),
    /** Build options on offer. */
    val options: List<BuildOption> = emptyList(),
    /** A problem that blocks the build, if any. */
    val problem: String? = null
)
