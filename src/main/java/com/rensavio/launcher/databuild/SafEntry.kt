package com.rensavio.launcher.databuild

import android.net.Uri

/** A file or directory entry inside a SAF tree. */
class SafEntry(
    val documentId: String,
    val name: String,
    val uri: Uri,
    val size: Long,
    val isDirectory: Boolean
)
