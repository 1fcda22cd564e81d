package com.wellenor.hades2

import android.content.Context
import com.rensavio.launcher.log.LauncherLog
import java.io.File
import java.security.MessageDigest

/**
 * Keeps one stashed `_sjson_cache` per enabled-mod set and swaps the matching one
 * into the live location before launch, so returning to a set that was built before
 * skips the rebuild.
 */
object ModBakeCache {

    private const val MODS_SUBDIR = "hades2-mods"
    private const val LIVE = "plugins_data/_sjson_cache"
    private const val STASH = "plugins_data/_sjson_sets"
    private const val MARKER = "current.txt"
    private const val ENABLED = "enabled-mods.txt"

    /** Stashed sets kept; the least recently modified beyond this are evicted. */
    const val MAX_SETS = 8

    /** True when the live cache has no `redirects.txt`, i.e. this launch rebuilds it. */
    fun rebuildPending(context: Context): Boolean = runCatching {
        // Without external storage no rebuild is reported.
        val root = context.getExternalFilesDir(null) ?: return@runCatching false
        val mods = File(root, MODS_SUBDIR)
        val liveCache = File(mods, LIVE)
        !File(liveCache, "redirects.txt").isFile
    }.getOrDefault(false)

    /**
     * Swap the live cache to the one stashed for the current enabled-mod set,
     * stashing the outgoing cache under the name in the marker file.
     */
    fun sync(context: Context) {
        runCatching {
            // runCatching is inline, so these returns leave sync itself.
            val root = context.getExternalFilesDir(null) ?: return
            val mods = File(root, MODS_SUBDIR)
            val enabledFile = File(mods, ENABLED)
            if (!enabledFile.isFile) return // no enabled list: leave the cache as is
            val live = File(mods, LIVE)
            val stash = File(mods, STASH)
            val markerFile = File(stash, MARKER)

            // The key comes from a set, so reordered or repeated lines in the enabled list give
            // the same key.
            val key = keyOf(readGuids(enabledFile))
            val current = if (markerFile.isFile) runCatching { markerFile.readText().trim() }.getOrNull() else null
            // The wanted set is already live: nothing is moved and the marker is not rewritten.
            if (current == key) return

            stash.mkdirs()
            // Stash the outgoing live cache under the marker's set name.
            if (live.isDirectory) {
                if (current.isNullOrEmpty()) {
                    // No marker to name the outgoing set: clear it rather than
                    // carry it over to the new key.
                    live.deleteRecursively()
                    LauncherLog.write("mods", "bake cache: no set marker -> cleared ${live.absolutePath}")
                } else {
                    val dest = File(stash, current)
                    // An older stash under the same name is removed first, since renaming onto an
                    // existing directory can fail.
                    dest.deleteRecursively()
                    if (!move(live, dest)) {
                        // Never leave the old set's cache in live under the new key.
                        live.deleteRecursively()
                    } else {
                        LauncherLog.write("mods", "bake cache: stashed set $current")
                    }
                }
            }
            val incoming = File(stash, key)
            // If the stashed set cannot be moved in, an empty live directory is made so that
            // rebuildPending reports true.
            if (incoming.isDirectory && move(incoming, live)) {
                LauncherLog.write("mods", "bake cache: restored set $key -- no rebuild launch")
            } else {
                live.mkdirs()
                LauncherLog.write("mods", "bake cache: set $key never built -- this launch rebuilds it")
            }
            // The marker always names the set now in live, restored or not.
            markerFile.writeText(key)
            // Eviction runs after the marker write; the marker file itself is not a directory and
            // is never counted.
            evict(stash)
        }.onFailure { LauncherLog.e("mods", "bake cache sync failed -- leaving the cache as it is", it) }
    }

    /** Enabled GUIDs, one per line; `#` starts a comment and blank lines are skipped. */
    private fun readGuids(file: File): Set<String> = file.useLines { lines ->
        lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /** The set's key: the first 8 bytes of a SHA-256 over the sorted GUIDs, in hex. */
    private fun keyOf(guids: Set<String>): String {
        // An empty enabled list always maps to the fixed name "vanilla" instead of a hash.
        if (guids.isEmpty()) return "vanilla"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(guids.sorted().joinToString("\n").toByteArray())
        // Eight bytes at two hex digits each give a 16-character name; negative bytes still format
        // as two digits.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** Rename where possible, copy+delete otherwise. */
    private fun move(from: File, to: File): Boolean {
        // renameTo can fail across file systems or onto an existing target, hence the copy
        // fallback.
        if (from.renameTo(to)) return true
        return try {
            // The source is deleted only after the copy reports success; a throw from either step
            // is reported as false, and a partly copied target is removed.
            if (!from.copyRecursively(to, overwrite = true)) return false
            from.deleteRecursively()
            true
        } catch (t: Throwable) {
            LauncherLog.e("mods", "bake cache: could not move ${from.name}", t)
            to.deleteRecursively()
            false
        }
    }

    private fun evict(stash: File) {
        val sets = stash.listFiles()?.filter { it.isDirectory } ?: return
        if (sets.size <= MAX_SETS) return
        // Keeps the MAX_SETS most recently modified sets and deletes the rest.
        sets.sortedByDescending { it.lastModified() }.drop(MAX_SETS).forEach {
            it.deleteRecursively()
            LauncherLog.write("mods", "bake cache: evicted set ${it.name} (LRU cap $MAX_SETS)")
        }
    }
}
