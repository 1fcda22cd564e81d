@file:JvmName("DataBuildConfigKt")

package com.rensavio.launcher.databuild

import android.content.Context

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
