/*
 * Immutable value describing one build variant; equality compares all five fields.
 */
package com.rensavio.launcher.databuild

data class BuildVariant(
    val id: String,
    val label: String,
    val hint: String = "",
    val enabled: Boolean = true,
    val disabledNote: String = "",
)
