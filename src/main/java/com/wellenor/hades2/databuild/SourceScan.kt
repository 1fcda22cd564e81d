package com.wellenor.hades2.databuild

import com.rensavio.launcher.databuild.DataBuildCancelled

/**
 * Bounded search for the game's source layout inside whatever folder the user
 * pointed us at.
 *
 * Kept free of `java.io.File`/`java.nio.file`; the caller only supplies a [Tree].
 *
 * Matching is shape-based, not name-based: a directory only counts if its
 * surrounding layout also looks like the game install.
 */
object SourceScan {

    /** One entry of a directory listing. [name] is just the leaf; [isDir] true for folders. */
    class Child(val name: String, val isDir: Boolean)

    /** Abstraction over a filesystem or a listing. */
    interface Tree {
        /** Children of [dir] (a `/`-joined path relative to the search root; "" is the root). */
        fun list(dir: String): List<Child>
    }

    /** A matcher returns the source-root path when `dir` qualifies, else null. */
    class Target(val label: String, val match: (Tree, String, List<Child>) -> String?)

    /** The matching source root and how the search went (for diagnostics/errors). */
    class Result(val path: String?, val entriesSeen: Int, val truncated: Boolean)

    /** Walk bounds. */
    const val MAX_DEPTH = 20
    const val MAX_ENTRIES = 50_000

    // --- target matchers -------------------------------------------------------
    val HADES2 = Target("Hades II.app") { tree, dir, children ->
        // A qualifying source root is a `Contents` dir holding `MacOS/Hades II`
        // and `Resources/Content`.
        run {
            if (children.none { it.isDir && it.name == "Contents" }) return@run null
            val contents = join(dir, "Contents")
            val inside = tree.list(contents)
            if (inside.none { it.isDir && it.name == "MacOS" }) return@run null
            if (inside.none { it.isDir && it.name == "Resources" }) return@run null
            if (tree.list(join(contents, "MacOS")).none { !it.isDir && it.name == "Hades II" }) return@run null
            if (tree.list(join(contents, "Resources")).none { it.isDir && it.name == "Content" }) return@run null
            contents
        }
    }

    val HADES1 = Target("Hades I (x64/Hades.exe)") { tree, dir, children ->
        // The qualifying source root is the directory holding both `Content`
        // and the folder with `Hades.exe`.
        if (children.none { it.isDir && it.name == "Content" }) null
        else if (children.none { it.isDir && it.name == "x64" }) null
        else if (tree.list(join(dir, "x64")).none { !it.isDir && it.name == "Hades.exe" }) null
        else dir
    }

    private val ALL = listOf(HADES2, HADES1)

    /**
     * Searches for [target]'s source root under [tree], starting at the tree root.
     */
    fun find(
        tree: Tree,
        target: Target,
        maxEntries: Int = MAX_ENTRIES,
        maxDepth: Int = MAX_DEPTH,
        cancelled: () -> Boolean = { false },
    ): Result {
        var seen = 0
        var truncated = false
        // Iterative DFS over directories; children are visited in case-insensitive name order.
        val stack = ArrayDeque<Pair<String, Int>>() // (dir, depth)
        stack.addLast("" to 0)
        while (stack.isNotEmpty()) {
            if (cancelled()) throw DataBuildCancelled()
            val (dir, depth) = stack.removeLast()
            val children = tree.list(dir)
            seen += children.size

            val match = target.match(tree, dir, children)
            if (match != null) return Result(path = match, entriesSeen = seen, truncated = truncated)

            // If this dir already matches the *other* game, don't descend into it.
            val matchesOther = ALL.any { it !== target && it.match(tree, dir, children) != null }
            if (matchesOther) continue

            if (seen >= maxEntries) { truncated = true; break }
            if (depth >= maxDepth) { truncated = true; continue }
            children
                .filter { it.isDir && !skipName(it.name) }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
                .asReversed()
                .forEach { stack.addLast(join(dir, it.name) to depth + 1) }
        }
        return Result(path = null, entriesSeen = seen, truncated = truncated)
    }

    /** Directories that can't contain a game install and only slow the walk. */
    fun skipName(name: String): Boolean =
        name.startsWith(".") || name.startsWith("$") ||
            name == "__MACOSX" ||
            name.equals("System Volume Information", ignoreCase = true) ||
            name.equals("LOST.DIR", ignoreCase = true)

    fun join(parent: String, child: String): String =
        when {
            parent.isEmpty() -> child
            child.isEmpty() -> parent
            else -> "$parent/$child"
        }

    /** Build an in-memory [Tree] from a flat list of file paths. */
    class PathTree(paths: Iterable<String>) : Tree {
        // dir → (childName → isDir)
        private val children = HashMap<String, LinkedHashMap<String, Boolean>>()

        init {
            for (raw in paths) {
                val p = raw.trim('/')
                if (p.isEmpty()) continue
                val parts = p.split('/')
                var parent = ""
                for (i in parts.indices) {
                    val name = parts[i]
                    val isDir = i < parts.size - 1 || raw.endsWith("/")
                    // Preserve insertion order; upgrade to dir if any member asserts it.
                    val map = children.getOrPut(parent) { LinkedHashMap() }
                    val existing = map[name]
                    map[name] = (existing ?: false) || isDir
                    parent = join(parent, name)
                }
            }
        }

        override fun list(dir: String): List<Child> =
            children[dir]?.map { Child(it.key, it.value) } ?: emptyList()
    }
}
