package com.rensavio.launcher.databuild

import android.net.Uri

/** What a slot holds: a folder tree or an archive. */
sealed class DataSource {
    /**
     * Each kind carries its own display name, so callers need not check which.
     */
    abstract val displayName: String

    class Tree(val tree: SafTree, override val displayName: String) : DataSource()

    class Archive(val uri: Uri, val zip: SafZip, override val displayName: String) : DataSource()
}
