package com.rensavio.launcher.databuild

/** A choice the user makes before a build; the selected ids reach the builder as [BuildRequest.selected] ([id]). */
data class BuildOption(
    val id: String,
    val title: String,
    val choices: List<BuildChoice>,
    val multi: Boolean = false,
    val defaultSelected: List<String> = emptyList(),
)

data class BuildChoice(val id: String, val label: String, val description: String = "")
