package com.wellenor.hades2.databuild

import android.content.Context
import com.rensavio.launcher.databuild.DataSource
import java.io.File

/**
 * Source-file access behind one interface.
 *
 * The build code is written once against relative forward-slash paths and two
 * implementations do the work: [TreeFiles] for a document tree, [ZipFiles]
 * for an archive. A source is first [scanTree]d, then [SourceScan] locates the
 * required entries in the scanned tree.
 */
abstract class SourceFiles {
    /** Scans the whole source into a [SourceScan.Tree]. */
    abstract fun scanTree(): SourceScan.Tree

    /** [scanTree] plus the [SourceScan] lookup of [target] in one call. */
    fun locate(
        target: SourceScan.Target,
        cancelled: () -> Boolean = { false },
    ): SourceScan.Result = SourceScan.find(scanTree(), target, cancelled = cancelled)

    /**
     * Paths are relative and use forward slashes.
     */
    abstract fun size(path: String): Long
    abstract fun isFile(path: String): Boolean
    abstract fun isDir(path: String): Boolean
    /** Only small content: the whole file is buffered. */
    abstract fun readText(path: String, limitBytes: Int = 4 shl 20): String?
    /** Copies the file at [path] to [target]. */
    abstract fun install(path: String, target: File, consume: Boolean): Long
    /** Files under [dir] with their sizes. */
    abstract fun walk(dir: String, cancelled: () -> Boolean): Map<String, Long>
    /** Called at the end of a run; does nothing by default. */
    open fun finish(consume: Boolean, gameRoots: List<String> = emptyList()) {}

    /**
     * The implementation is chosen by the kind of DataSource: a document tree or an archive.
     */
    companion object {
        fun of(context: Context, source: DataSource): SourceFiles =
            when (source) {
                is DataSource.Tree -> TreeFiles(source.tree)
                is DataSource.Archive -> ZipFiles(context, source)
            }

        /**
         * An empty side yields the other unchanged, so joining onto the root adds no slash.
         * join("", "a") is "a", and join("a", "b") is "a/b".
         */
        fun join(a: String, b: String): String =
            if (a.isEmpty()) b else if (b.isEmpty()) a else "$a/$b"
    }
}
