/*
 * Serves a zip chosen through the Storage Access Framework as a SourceFiles. Entry names are
 * indexed once into a map, and the directory set and scan tree are derived lazily from it. Lookups
 * and walks answer from that index without opening the archive, while readText and install open
 * one entry at a time through SafZip. install writes to a hidden temp file beside the target,
 * checks the byte count and then swaps the file in. finish deletes the source document only when
 * consume is set.
 */
package com.wellenor.hades2.databuild

import android.content.Context
import android.provider.DocumentsContract

import com.rensavio.launcher.databuild.DataBuildCancelled
import com.rensavio.launcher.databuild.DataSource
import com.rensavio.launcher.databuild.SafZip
import com.rensavio.launcher.databuild.SafZipEntry

import java.io.File
import java.io.FileOutputStream

internal class ZipFiles(
    private val context: Context,
    private val source: DataSource.Archive,
) : SourceFiles() {
    private val zip: SafZip get() = source.zip

    /**
     * If names repeat, associateBy keeps the last entry.
     */
    private val files: Map<String, SafZipEntry> by lazy { zip.entries.associateBy { it.name } }

    private val dirs: Set<String> by lazy {
        buildSet {
            for (name in files.keys) {
                // For "a/b/c.txt" this adds "a/b" and then "a". Stopping at idx > 0 means a
                // leading slash never adds an empty directory.
                var idx = name.lastIndexOf('/')
                while (idx > 0) {
                    val dir = name.substring(0, idx)
                    // A prefix that is already present had all its parents added earlier, so the
                    // climb stops there.
                    if (!add(dir)) break
                    idx = name.lastIndexOf('/', idx - 1)
                }
            }
        }
    }

    private val pathTree by lazy { SourceScan.PathTree(files.keys) }

    override fun isFile(path: String) = files.containsKey(path)

    /**
     * The empty path stands for the archive root.
     */
    override fun isDir(path: String) = path.isEmpty() || dirs.contains(path)

    override fun scanTree(): SourceScan.Tree = pathTree

    override fun walk(dir: String, cancelled: () -> Boolean): Map<String, Long> {
        if (cancelled()) throw DataBuildCancelled()
        // The trailing slash keeps "data" from matching "database/x". Results are relative to dir,
        // cover every depth and keep map order.
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        val out = LinkedHashMap<String, Long>()
        for ((name, e) in files) {
            if (!name.startsWith(prefix)) continue
            out[name.substring(prefix.length)] = e.size
        }
        return out
    }

    /**
     * A missing path gives -1.
     */
    override fun size(path: String) = files[path]?.size ?: -1L

    override fun readText(path: String, limitBytes: Int): String? {
        val e = files[path] ?: return null
        return runCatching {
            zip.open(e).use { input ->
                val buf = ByteArray(minOf(limitBytes.toLong(), e.size.coerceAtLeast(1)).toInt())
                var n = 0
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                String(buf, 0, n, Charsets.UTF_8)
            }
        }.getOrNull()
    }

    override fun install(path: String, target: File, consume: Boolean): Long {
        val e = files[path] ?: error("$path is not in ${source.displayName}")
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, ".${target.name}.pache-build.tmp")
        return try {
            val wrote = zip.open(e).use { input ->
                var total = 0L
                FileOutputStream(temp).use { output ->
                    val buf = ByteArray(1 shl 18)
                    while (true) {
                        val r = input.read(buf)
                        if (r < 0) break
                        output.write(buf, 0, r)
                        total += r
                    }
                }
                total
            }
            // On a short or long read this throws, and the finally block removes the temp file, so
            // the target is never replaced by a partial file.
            check(wrote == e.size) { "${e.name} unpacked $wrote bytes, expected ${e.size}" }
            // The old target is removed first because File.renameTo can fail when the destination
            // exists.
            if (target.exists() && !target.delete()) error("could not replace ${target.name}")
            check(temp.renameTo(target)) { "could not install ${target.name}" }
            wrote
        } finally {
            // After a successful rename the temp file is gone, so this cleans up only after
            // failures.
            if (temp.exists()) temp.delete()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    override fun finish(consume: Boolean, gameRoots: List<String>) {
        if (!consume) return
        // Deletion errors are swallowed, so finishing never fails just because the archive could
        // not be removed.
        runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, source.uri)
        }
    }
}
