package com.rensavio.launcher.databuild

import android.content.Context

/** One named source a build needs. */
data class DataSourceSlot(
    /** Stable identifier of the slot. */
    val key: String,
    val title: String,
    /** A one-line hint for the slot. */
    val hint: String = "",
    val required: Boolean = true,
    /** Archive MIME types accepted in place of a folder. */
    val archiveMimeTypes: List<String> = emptyList(),
    /** False for a slot that must be an archive, not a folder. */
    val allowFolder: Boolean = true,
    /**
     * When this returns true, an otherwise-required slot is not needed. A failing check
     * counts as false.
     */
    val requiredUnless: ((Context) -> Boolean)? = null
) {
    /**
     * Checked at construction, so a bad slot fails where it is declared.
     */
    init {
        // A blank key is rejected, since the key identifies the slot.
        require(key.isNotBlank()) { "DataSourceSlot key is blank" }
        // With folders disallowed, an archive MIME type is needed, or nothing could fill the slot.
        require(allowFolder || archiveMimeTypes.isNotEmpty()) {
            "DataSourceSlot '$key' allows neither a folder nor an archive"
        }
    }

    /** Whether this slot counts as required for the build being viewed in [context]. */
    fun isRequired(context: Context): Boolean = required && !waived(context)

    /** Whether [requiredUnless] currently excuses an otherwise-required slot. */
    fun waived(context: Context): Boolean =
        required && runCatching { requiredUnless?.invoke(context) == true }.getOrDefault(false)
}
