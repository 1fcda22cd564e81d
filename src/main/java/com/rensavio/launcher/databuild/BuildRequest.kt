package com.rensavio.launcher.databuild

data class BuildRequest(
    val sources: Map<String, DataSource>,
    val variantId: String = DEFAULT_VARIANT,
    val consumeSource: Boolean = false,
    val selections: Map<String, List<String>> = emptyMap(),
) {
    companion object {
        const val DEFAULT_VARIANT = "default"
    }

    /**
     * Null when no source was supplied under [key]; callers decide whether that is an error.
     */
    fun source(key: String): DataSource? = sources[key]

    /** Sub-item keys selected for [key]; empty when none were recorded. */
    fun selected(key: String): List<String> = selections[key].orEmpty()
}
