package com.rensavio.launcher.databuild

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.util.zip.ZipInputStream

/** One file inside a [SafZip]. */
class SafZipEntry(val name: String, val size: Long)

/** A zip archive read through the content resolver from its Uri, entry by entry. */
class SafZip(private val context: Context, val uri: Uri) {

    private fun stream(): ZipInputStream =
        ZipInputStream((context.contentResolver.openInputStream(uri)
            ?: error("$uri could not be opened")).buffered(1 shl 16))

    /** Every file of the archive; a size the archive does not declare is counted by reading. */
    val entries: List<SafZipEntry> by lazy {
        stream().use { zin ->
            generateSequence { zin.nextEntry }.filterNot { it.isDirectory }.map { e ->
                val size = if (e.size >= 0) e.size else zin.skip(Long.MAX_VALUE)
                SafZipEntry(e.name.replace('\\', '/'), size)
            }.toList()
        }
    }

    /** The content of [entry]; the caller closes it. */
    fun open(entry: SafZipEntry): InputStream {
        val zin = stream()
        while (true) {
            val e = zin.nextEntry ?: run { zin.close(); error("${entry.name} is not in the archive") }
            if (!e.isDirectory && e.name.replace('\\', '/') == entry.name) return zin
        }
    }
}
