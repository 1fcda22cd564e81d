/*
 * Streams a zip archive into a destination directory. Directory entries are skipped, leading path
 * components are stripped, and the caller's map can rename or drop each remaining entry before it
 * is written. Each written file is checked against the size the entry declares and then reported
 * through onFile. The return value counts the files written.
 */
package com.wellenor.hades2.databuild

import com.rensavio.launcher.databuild.DataBuildCancelled

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

internal object Zip {

    fun extract(
        input: InputStream,
        dest: File,
        strip: Int = 0,
        cancelled: () -> Boolean = { false },
        map: (String) -> String? = { it },
        onFile: (TarGz.Entry) -> Unit = {},
    ): Int {
        val zin = ZipInputStream(input.buffered(1 shl 16))
        val buf = ByteArray(1 shl 18)
        var files = 0
        while (true) {
            // Cancellation is polled only between entries, so a large entry finishes writing
            // before the throw.
            if (cancelled()) throw DataBuildCancelled()
            val entry = zin.nextEntry ?: break
            if (entry.isDirectory) { zin.closeEntry(); continue }
            // Backslashes are normalised first so that archives built on Windows strip and map the
            // same way.
            val stripped = name(entry.name.replace('\\', '/'), strip)
            // An entry whose whole path was stripped away (for example "top" with strip 1) is
            // skipped without calling map.
            val mapped = if (stripped.isEmpty()) null else map(stripped)
            if (mapped == null) { zin.closeEntry(); continue }

            // This throws if the mapped name climbs out of dest, for example through "../".
            val out = resolveInside(dest, mapped)
            out.parentFile?.mkdirs()

            val size = FileOutputStream(out).use { os ->
                var copied = 0L
                while (true) {
                    val read = zin.read(buf)
                    if (read < 0) break
                    os.write(buf, 0, read)
                    copied += read
                }
                copied
            }
            // A declared size of -1 means the size is unknown, which is common for streamed
            // entries, so only known sizes are checked.
            if (entry.size >= 0 && entry.size != size) {
                error("$stripped unpacked $size bytes, the archive declares ${entry.size}")
            }
            zin.closeEntry()
            files += 1
            onFile(TarGz.Entry(mapped, size))
        }
        return files
    }

    // Drops leading slashes and then the first `strip` path components.
    private fun name(path: String, strip: Int): String {
        var p = path.trimStart('/')
        // For example, "/a/b/c.txt" with strip 1 gives "b/c.txt", and with strip 3 gives ""
        // because substringAfter falls back to "" when no slash is left.
        repeat(strip) { p = p.substringAfter('/', "") }
        return p
    }

    private fun resolveInside(root: File, relative: String): File {
        val out = File(root, relative).canonicalFile
        // Comparing canonical paths resolves ".." and symlinks before the prefix test.
        require(out.toPath().startsWith(root.canonicalFile.toPath())) {
            "archive entry escapes the destination: $relative"
        }
        return out
    }
}
