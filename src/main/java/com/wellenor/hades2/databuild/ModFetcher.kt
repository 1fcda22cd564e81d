package com.wellenor.hades2.databuild

import com.rensavio.launcher.databuild.DataBuildCancelled
import com.rensavio.launcher.log.LauncherLog
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fills the source cache a build reads from: one directory per pin, tagged with the
 * SHA it was fetched at.
 */
class ModFetcher(
    private val cacheRoot: File,
) {

    /** Source directory for a pin. */
    fun sourceDir(pin: ModPin): File = File(cacheRoot, pin.dir)

    /** True when [pin] is already present at exactly its pinned SHA. Idempotent re-runs. */
    fun isFetched(pin: ModPin): Boolean {
        val marker = File(sourceDir(pin), MARKER)
        // A directory without the marker, or with a marker for another SHA, counts as not fetched,
        // so a tree left by an interrupted fetch is downloaded again.
        return marker.isFile && marker.readText().trim() == pin.sha
    }

    /**
     * Fetches every pin in [pins], skipping ones already present.
     *
     * [progress] gets the mod, bytes read, the expected size, the current download
     * rate in bytes per second, and the 1-based position of the mod among [pins].
     * Reused pins report zero bytes.
     */
    fun fetchAll(
        pins: List<ModPin>,
        cancelled: () -> Boolean,
        progress: (mod: String, bytes: Long, total: Long, rate: Long, index: Int, count: Int) -> Unit,
    ): Report {
        var fetched = 0
        var reused = 0
        var bytes = 0L
        pins.forEachIndexed { i, pin ->
            if (cancelled()) throw DataBuildCancelled()
            if (isFetched(pin)) {
                reused++
                progress(pin.dir, 0L, 0L, 0L, i + 1, pins.size)
            } else {
                val rate = Rate()
                // Each download gets its own Rate, so its speed starts from zero and is not mixed
                // with the previous mod's.
                bytes += fetch(pin, cancelled) { n, length ->
                    progress(pin.dir, n, length, rate.sample(n), i + 1, pins.size)
                }
                fetched++
            }
        }
        return Report(fetched = fetched, reused = reused, bytes = bytes)
    }

    /**
     * When fetchAll returns, fetched plus reused equals the number of pins.
     */
    class Report(val fetched: Int, val reused: Int, val bytes: Long)

    /**
     * Downloads and extracts [pin] into its source directory, trying each of its
     * sources in turn. Extraction goes to a `.partial` directory that only replaces
     * the source directory once it is complete. Returns the number of bytes read.
     */
    fun fetch(
        pin: ModPin,
        cancelled: () -> Boolean,
        onBytes: (bytes: Long, total: Long) -> Unit,
    ): Long {
        val dest = sourceDir(pin)
        val partial = File(cacheRoot, "${pin.dir}.partial")
        /**
         * Clears any `.partial` directory left by an earlier aborted run before extracting.
         */
        partial.deleteRecursively()
        partial.mkdirs()

        val attempts = mutableListOf<String>()
        for ((i, src) in pin.sources(ModPins.MIRROR_OWNER).withIndex()) {
            try {
                if (i > 0) LauncherLog.write("databuild", "${pin.dir}: falling back to ${src.url}")

                // Bytes read by this attempt, as last reported by the counting stream.
                val counter = LongArray(1)
                val (stream, length) = open(src.url)
                // Reports the total before any bytes arrive. The total is 0 when the server gives
                // no length.
                onBytes(0L, length)
                stream.use { raw ->
                    val input = CountingInput(raw) { n ->
                        counter[0] = n
                        onBytes(n, length)
                    }
                    when (src.kind) {
                        ArchiveSource.Kind.ZIP -> Zip.extract(input, partial, src.strip, cancelled, src::map)
                        ArchiveSource.Kind.TAR_GZ -> TarGz.extract(input, partial, src.strip, cancelled, src::map)
                    }
                }

                // The marker is written last and inside `.partial`, so it moves with the rename.
                // isFetched never accepts a half-extracted tree.
                File(partial, MARKER).writeText(pin.sha)
                // The old tree is removed first so the rename has a free target. A failed rename
                // throws and is handled like any other failed source.
                dest.deleteRecursively()
                check(partial.renameTo(dest)) { "could not move ${partial.name} into place" }
                LauncherLog.write("databuild", "${pin.dir}: fetched ${pin.sha.take(8)} (${counter[0]} bytes)")
                return counter[0]
            } catch (e: DataBuildCancelled) {
                partial.deleteRecursively()
                throw e
            } catch (t: Throwable) {
                attempts += "${src.url}: ${t.message ?: t.javaClass.simpleName}"
                LauncherLog.e("databuild") { "${pin.dir}: ${src.url} failed: $t" }
                // The next source starts from an empty directory, so files from a failed attempt
                // never mix in.
                partial.deleteRecursively()
                partial.mkdirs()
            }
        }
        partial.deleteRecursively()
        /**
         * Each attempt gets its own indented line, for example "Tried 2 source(s):" followed by
         * one line per URL and its error.
         */
        error("could not download ${pin.dir} at ${pin.sha.take(8)}. Tried ${attempts.size} source(s):" +
            attempts.joinToString("") { "\n  $it" })
    }

    /** Opens [url] and returns its body with the declared length, or 0 when unknown. */
    private fun open(url: String): Pair<InputStream, Long> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("User-Agent", "PacheLauncher-DataBuild")
        connection.setRequestProperty("Accept", "*/*")
        val code = connection.responseCode
        // Only 200 is accepted. Any other final code, including a redirect the connection did not
        // follow, fails this source.
        if (code != 200) {
            connection.disconnect()
            error("HTTP $code")
        }
        // contentLengthLong is -1 when unknown, so it becomes 0.
        return connection.inputStream to connection.contentLengthLong.coerceAtLeast(0L)
    }

    private class CountingInput(
        input: InputStream,
        val onBytes: (Long) -> Unit,
    ) : FilterInputStream(input) {
        private var total = 0L

        override fun read(): Int {
            val value = super.read()
            // The -1 returned at end of stream is not counted.
            if (value >= 0) onBytes(++total)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = super.read(buffer, offset, length)
            // The -1 at end of stream and zero-length reads do not trigger a callback.
            if (count > 0) {
                total += count
                onBytes(total)
            }
            return count
        }
    }

    private class Rate {
        private var windowStart = System.nanoTime()
        private var windowBytes = 0L
        private var current = 0L

        fun sample(totalBytes: Long): Long {
            val now = System.nanoTime()
            val elapsed = now - windowStart
            // The rate stays 0 until the first half-second window closes.
            if (elapsed >= WINDOW_NS) {
                // For example, 1,000,000 bytes over 500,000,000 ns gives 2,000,000 bytes per
                // second.
                current = (totalBytes - windowBytes) * 1_000_000_000L / elapsed
                windowStart = now
                windowBytes = totalBytes
            }
            return current
        }

        private companion object {
            const val WINDOW_NS = 500_000_000L
        }
    }

    private companion object {
        /** Holds the SHA a source directory was fetched at, so a re-run does not download twice. */
        const val MARKER = ".pache-pin"
    }
}
