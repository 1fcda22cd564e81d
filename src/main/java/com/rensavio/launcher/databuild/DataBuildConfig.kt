/*
 * Holds one game's data-build settings, with the destination, launch check and warning supplied as
 * functions of a Context. The top-level helpers gate the build: importAllowed needs no problem, a
 * buildable variant, a non-empty multi-select, at least one picked slot without a problem, and
 * every required slot that is not waived picked without a problem; isAddOnBuild reports any waived
 * slot outside the usable set.
 */
package com.rensavio.launcher.databuild

import android.content.Context
import java.io.File

data class DataBuildConfig(
    val gameId: String,
    val sources: List<DataSourceSlot>,
    val destinationDirectory: (Context) -> File,
    val builder: DataBuilder,
    val requiresNetwork: Boolean = false,
    val showOnMainScreen: Boolean = false,
    val launchReady: ((Context) -> Boolean)? = null,
    val consumeSourceSwitch: Boolean = false,
    val postBuildWarning: ((Context) -> String)? = null,
) {
    init {
        require(sources.isNotEmpty()) { "DataBuildConfig needs at least one DataSourceSlot" }
        // Duplicate keys collapse in the set: keys a, b, a give size 2 against 3 slots, so require
        // throws IllegalArgumentException.
        require(sources.map { it.key }.toSet().size == sources.size) {
            "DataBuildConfig has two DataSourceSlots with the same key"
        }
    }

    /**
     * Both marker file names are constant strings, independent of gameId, and rebuilt on each
     * access.
     */
    val sentinelName: String get() = ".pache-building-data"
    val receiptName: String get() = ".pache-built-data.json"
}

/** True once the build can actually start. */
fun importAllowed(
    slots: List<DataSourceSlot>,
    picked: Set<String>,
    slotProblems: Set<String> = emptySet(),
    problem: String? = null,
    hasBuildableVariant: Boolean = true,
    emptyMultiSelect: Boolean = false,
    waived: Set<String> = emptySet(),
): Boolean = problem == null && hasBuildableVariant && !emptyMultiSelect &&
    picked.any { it !in slotProblems } &&
    slots.filter { it.required && it.key !in waived }.all { it.key in picked && it.key !in slotProblems }

/** Keys of the slots that are waived in [context]. */
fun waivedSlots(context: Context, slots: List<DataSourceSlot>): Set<String> =
    slots.filter { it.waived(context) }.map { it.key }.toSet()

/** True when some waived slot is not among the usable ones. */
fun isAddOnBuild(waived: Set<String>, usable: Set<String>): Boolean =
    waived.any { it !in usable }
