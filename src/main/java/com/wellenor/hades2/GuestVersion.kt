package com.wellenor.hades2

import android.content.Context
import java.io.File

/** The installed game's version, from the version.txt that the data build writes. */
object GuestVersion {
    /** The game version this app was tested with. */
    const val SUPPORTED = "1.138464"

    fun read(context: Context): String? =
        context.getExternalFilesDir(null)?.let { File(it, "hades2/version.txt") }
            ?.takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }

    /** Null for the supported version; otherwise [warning], followed by [found] for a known version. */
    fun versionWarning(version: String?, warning: String, found: (String) -> String): String? = when (version) {
        SUPPORTED -> null
        null -> warning
        else -> "$warning ${found(version)}"
    }
}
