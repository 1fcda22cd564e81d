/*
 * Serves a picked folder's files by looking up each path through the SAF tree from its root, with
 * entries cached by path and child listings cached by directory. Listing and walking also store
 * every child they return, so later isFile, size, readText and install calls skip a SAF query.
 * finish optionally deletes the game folders and then clears both caches.
 */
package com.wellenor.hades2.databuild

import com.rensavio.launcher.databuild.SafEntry
import com.rensavio.launcher.databuild.SafTree
import java.io.File

/**
 * Picked-folder source backed by a SAF tree.
 */
internal class TreeFiles(private val tree: SafTree) : SourceFiles() {

    // Entries and listings already seen, so repeated lookups skip another SAF query.
    private val known = HashMap<String, SafEntry>()
    private val listings = HashMap<String, List<SourceScan.Child>>()

    private fun entry(path: String): SafEntry? {
        if (path.isEmpty()) return null
        known[path]?.let { return it }
        // Only found entries are cached, so a missing path is queried again on every lookup.
        return tree.find(path, tree.rootId)?.also { known[path] = it }
    }

    override fun isFile(path: String): Boolean = entry(path)?.let { !it.isDirectory } == true

    override fun isDir(path: String): Boolean {
        if (path.isEmpty()) return true // the picked root
        return entry(path)?.isDirectory == true
    }

    override fun scanTree(): SourceScan.Tree = object : SourceScan.Tree {
        // getOrPut also stores the empty list returned for a missing or non-directory dir, so that
        // answer sticks until finish.
        override fun list(dir: String): List<SourceScan.Child> = listings.getOrPut(dir) {
            val id = if (dir.isEmpty()) tree.rootId
                     else entry(dir)?.takeIf { it.isDirectory }?.documentId
                     ?: return@getOrPut emptyList()
            tree.list(id).map { child ->
                known[SourceFiles.join(dir, child.name)] = child
                SourceScan.Child(child.name, child.isDirectory)
            }
        }
    }

    override fun walk(dir: String, cancelled: () -> Boolean): Map<String, Long> {
        val id = if (dir.isEmpty()) tree.rootId
                 else entry(dir)?.documentId ?: return emptyMap()
        val out = LinkedHashMap<String, Long>()
        for ((path, e) in tree.walk(id, cancelled = cancelled)) {
            // The cache key is joined with dir so it matches later lookups, while the returned map
            // keeps paths relative to dir.
            known[SourceFiles.join(dir, path)] = e
            out[path] = e.size
        }
        return out
    }

    override fun size(path: String): Long =
        entry(path)?.takeUnless { it.isDirectory }?.size ?: -1L

    override fun readText(path: String, limitBytes: Int): String? =
        entry(path)?.let { runCatching { tree.readText(it, limitBytes) }.getOrNull() }

    override fun install(path: String, target: File, consume: Boolean): Long {
        val e = entry(path) ?: error("$path is no longer in the picked folder")
        return tree.install(e, target, consume = consume)
    }

    override fun finish(consume: Boolean, gameRoots: List<String>) {
        if (!consume) return
        // Delete only the game's own folders; the picked root itself is removed only
        // when it is left empty afterwards.
        gameRoots.distinct().forEach { runCatching { tree.deleteTree(it) } }
        // The picked root is only deleted when at least one non-empty game root was given.
        if (gameRoots.any { it.isNotEmpty() } && tree.isEmpty()) {
            runCatching { tree.deleteTree("") }
        }
        // Cleared because entries for deleted folders would otherwise still be returned.
        known.clear()
        listings.clear()
    }
}
