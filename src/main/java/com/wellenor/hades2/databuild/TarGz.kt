package com.wellenor.hades2.databuild

import com.rensavio.launcher.databuild.DataBuildCancelled
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

/**
 * Streams a gzip'ed tar to disk, regular files only.
 *
 * Handles GNU long names (`L`) and pax extended headers (`x`); other entry types are
 * skipped.
 */
internal object TarGz {

    /** One extracted entry, for the caller to hash. */
    class Entry(val path: String, val size: Long)

    /**
     * Extract into [dest], writing only entries whose mapped destination comes back
     * non-null. [map] receives the entry path with [strip] leading components already
     * removed, and returns where it should land — or null to skip it.
     *
     * Returns the number of files written; throws [DataBuildCancelled] once [cancelled]
     * reports true.
     */
    fun extract(
        input: InputStream,
        dest: File,
        strip: Int = 1,
        cancelled: () -> Boolean = { false },
        map: (String) -> String? = { it },
        onFile: (Entry) -> Unit = {},
    ): Int {
        val tar = GZIPInputStream(input, 64 * 1024)
        val header = ByteArray(BLOCK)
        val buffer = ByteArray(256 * 1024)
        var files = 0
        var pending: String? = null
        while (!cancelled()) {
            if (!tar.readFully(header, BLOCK)) return files
            if (header.all { it == 0.toByte() }) return files // end-of-archive blocks

            val rawName = header.string(0, 100)
            val prefix = header.string(345, 155)
            val size = header.octal(124, 12)
            val type = header[156].toInt().toChar()

            val name = pending ?: if (prefix.isEmpty()) rawName else "$prefix/$rawName"
            pending = null

            when (type) {
                'x', 'X' -> {
                    pending = parsePaxPath(tar.readBlob(size))
                    tar.skipPadding(size); continue
                }
                'g' -> { tar.skipData(size); continue }
                'L' -> {
                    // GNU long name: the next block's real name is this payload.
                    pending = String(tar.readBlob(size), Charsets.UTF_8).trimEnd('\u0000')
                    tar.skipPadding(size); continue
                }
                else -> Unit
            }

            val relative = stripComponents(name.replace('\\', '/'), strip)
            val wanted = type == '0' || type == '\u0000' // regular file only
            val target = if (wanted && relative.isNotEmpty() && !relative.endsWith("/")) {
                map(relative)
            } else null

            if (target == null) {
                tar.skipData(size)
            } else {
                val out = resolveInside(dest, target)
                out.parentFile?.mkdirs()
                var remaining = size
                FileOutputStream(out).use { stream ->
                    while (remaining > 0) {
                        val read = tar.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (read < 0) error("truncated archive at $relative")
                        stream.write(buffer, 0, read)
                        remaining -= read
                    }
                }
                tar.skipPadding(size)
                files++
                onFile(Entry(target, size))
            }
        }
        throw DataBuildCancelled()
    }

    private const val BLOCK = 512

    private fun ByteArray.string(offset: Int, length: Int): String {
        var end = offset
        while (end < offset + length && this[end] != 0.toByte()) end++
        return String(this, offset, end - offset, Charsets.UTF_8)
    }

    /** Numeric field of a tar header: octal digits, or GNU base-256 (big-endian binary)
     *  when the high bit of the first byte is set. */
    private fun ByteArray.octal(offset: Int, length: Int): Long {
        val first = this[offset].toInt()
        if (first and 0x80 != 0) { // GNU base-256
            var value = (first and 0x7f).toLong()
            for (i in offset + 1 until offset + length) {
                value = (value shl 8) or (this[i].toLong() and 0xff)
            }
            return value
        }
        var value = 0L
        var digits = false
        for (i in offset until offset + length) {
            val c = this[i].toInt().toChar()
            when {
                c == ' ' -> if (digits) break // trailing space padding; keep reading if no digits yet
                c in '0'..'7' -> { value = value * 8 + (c - '0'); digits = true }
                else -> break // terminator or garbage
            }
        }
        return value
    }

    /** A pax extended header is a list of `<len> key=value` records. Only `path` matters. */
    private fun parsePaxPath(blob: ByteArray): String? {
        for (record in String(blob, Charsets.UTF_8).split('\n')) {
            val body = record.substringAfter(' ', "")
            if (body.startsWith("path=")) return body.removePrefix("path=").trim()
        }
        return null
    }

    private fun InputStream.readFully(into: ByteArray, count: Int): Boolean {
        var n = 0
        while (n < count) {
            val r = read(into, n, count - n)
            if (r < 0) return false
            n += r
        }
        return true
    }

    private fun InputStream.readBlob(size: Long): ByteArray {
        val out = ByteArray(size.toInt())
        if (!readFully(out, out.size)) error("truncated archive in an extended header")
        return out
    }

    private fun InputStream.skipData(size: Long) {
        val scratch = ByteArray(64 * 1024)
        var remaining = size
        while (remaining > 0) {
            val read = read(scratch, 0, minOf(scratch.size.toLong(), remaining).toInt())
            if (read < 0) return
            remaining -= read
        }
        skipPadding(size)
    }

    private fun InputStream.skipPadding(size: Long) {
        var pad = ((BLOCK - size % BLOCK) % BLOCK).toInt()
        val scratch = ByteArray(BLOCK)
        while (pad > 0) {
            val read = read(scratch, 0, pad)
            if (read < 0) break
            pad -= read
        }
    }

    /** Drop the first [count] leading path components. */
    private fun stripComponents(path: String, count: Int): String {
        var rest = path.trimStart('/')
        repeat(count) { rest = rest.substringAfter('/', "") }
        return rest
    }

    /** Refuse any entry that would land outside [root], however it was spelled. */
    private fun resolveInside(root: File, relative: String): File {
        val out = File(root, relative).canonicalFile
        require(out.toPath().startsWith(root.canonicalFile.toPath())) {
            "archive entry escapes the destination: $relative"
        }
        return out
    }
}
