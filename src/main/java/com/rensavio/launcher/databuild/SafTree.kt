package com.rensavio.launcher.databuild

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import java.io.File
import java.io.InputStream

// SAF helpers for a tree Uri. install moves a file by plain rename when the
// document maps to a readable filesystem path, otherwise it copies through a
// buffered ContentResolver stream.
class SafTree(
    private val context: Context,
    val treeUri: Uri,
) {
    val rootId: String = DocumentsContract.getTreeDocumentId(treeUri)

    fun list(documentId: String): List<SafEntry> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        return buildList {
            // A null cursor yields an empty list.
            context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val childId = cursor.getString(0) ?: continue
                    val name = cursor.getString(1) ?: continue
                    // Names that are empty, dot entries, or contain a separator are dropped so
                    // that joined and split paths in find and walk stay one level per part.
                    if (name.isEmpty() || name == "." || name == ".." ||
                        name.contains('/') || name.contains('\\')
                    ) continue
                    val directory = cursor.getString(2) ==
                        DocumentsContract.Document.MIME_TYPE_DIR
                    add(
                        SafEntry(
                            documentId = childId,
                            name = name,
                            uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId),
                            // directories always report size 0
                            size = if (directory || cursor.isNull(3)) 0L else cursor.getLong(3),
                            isDirectory = directory,
                        )
                    )
                }
            }
        }
    }

    // Navigates a relative path separated by '/' or '\' from `from`. Exact case
    // wins, but case-insensitive matches are accepted.
    fun find(relative: String, from: String = rootId): SafEntry? {
        var current = from
        var result: SafEntry? = null
        // Every part costs one full listing of its directory. A path with no non-empty parts
        // returns null, not `from`.
        for (part in relative.split('/', '\\')) {
            if (part.isEmpty()) continue
            val siblings = list(current)
            val next = siblings.firstOrNull { it.name == part }
                ?: siblings.firstOrNull { it.name.equals(part, ignoreCase = true) }
                ?: return null
            result = next
            current = next.documentId
        }
        return result
    }

    fun exists(relative: String, from: String = rootId): Boolean = find(relative, from) != null

    // Recursive walk that returns every file below documentId mapped from its
    // relative path to its entry. cancelled is polled before listing each
    // directory.
    fun walk(
        documentId: String,
        prefix: String = "",
        out: LinkedHashMap<String, SafEntry> = LinkedHashMap(),
        cancelled: () -> Boolean = { false },
    ): LinkedHashMap<String, SafEntry> {
        if (cancelled()) throw DataBuildCancelled()
        for (entry in list(documentId)) {
            // Keys always use '/'. Directories never appear as keys, so an empty directory adds
            // nothing.
            val path = if (prefix.isEmpty()) entry.name else "$prefix/${entry.name}"
            if (entry.isDirectory) {
                walk(entry.documentId, path, out, cancelled)
            } else {
                out[path] = entry
            }
        }
        return out
    }

    fun openInput(entry: SafEntry): InputStream =
        context.contentResolver.openInputStream(entry.uri)
            ?: throw IllegalStateException("${entry.name} could not be opened")

    // Reads a text file with a hard byte cap.
    fun readText(entry: SafEntry, limitBytes: Int = 4 * 1024 * 1024): String =
        openInput(entry).use { input ->
            val buffer = ByteArray(
                minOf(limitBytes, maxOf(1, entry.size.toInt().takeIf { it > 0 } ?: limitBytes))
            )
            var read = 0
            while (read < buffer.size) {
                val chunk = input.read(buffer, read, buffer.size - read)
                if (chunk < 0) break
                read += chunk
            }
            String(buffer, 0, read, Charsets.UTF_8)
        }

    // Installs one file into targetFile. With consume set, the source document
    // is deleted afterwards, but only once the copy verified at full size.
    fun install(entry: SafEntry, targetFile: File, consume: Boolean): Long {
        val parent = targetFile.parentFile
        parent?.mkdirs()

        // The rename path is tried only when consuming, because it removes the source.
        if (consume && fastMove(entry, targetFile)) {
            // No bytes were counted on the rename path, so the installed length is reported
            // instead.
            return targetFile.length()
        }

        // The temporary file sits beside the target, so the final rename stays within one
        // directory; the leading dot keeps it hidden from name-based listings.
        val temp = File(parent, ".${targetFile.name}.pache-build.tmp")
        try {
            var bytes = 0L
            openInput(entry).use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        bytes += read
                    }
                }
            }
            // A reported size of 0 means unknown, so only a known size is checked.
            if (entry.size > 0 && bytes != entry.size) {
                throw IllegalStateException(
                    "${entry.name} copied $bytes bytes, expected ${entry.size}"
                )
            }
            // Clear the target first so the rename never meets an existing file.
            if (targetFile.exists() && !targetFile.delete()) {
                throw IllegalStateException("could not replace ${targetFile.name}")
            }
            if (!temp.renameTo(targetFile)) {
                throw IllegalStateException("could not install ${targetFile.name}")
            }
            // Remove the source only after the complete file is in place.
            if (consume) deleteSource(entry)
            return bytes
        } finally {
            // After a successful rename the temporary file is gone, so this only removes a partial
            // copy.
            if (temp.exists()) temp.delete()
        }
    }

    // Deletes the document at relative (or the tree root when relative is
    // empty). A missing document counts as deleted.
    fun deleteTree(relative: String): Boolean {
        val target = if (relative.isEmpty()) null
            else find(relative) ?: return true
        val documentId = target?.documentId ?: rootId
        val documentUri = target?.uri
            ?: DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId)

        // A provider may refuse or throw here; either case falls through to clearing the children.
        val directDelete = runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, documentUri)
        }.getOrDefault(false)
        if (directDelete) return true

        // Fall back to clearing children deepest-first and report whether the
        // document ended up empty.
        deleteChildrenRecursively(documentId)
        return runCatching { list(documentId).isEmpty() }.getOrDefault(false)
    }

    private fun deleteChildrenRecursively(documentId: String) {
        runCatching { list(documentId) }.getOrDefault(emptyList()).forEach { child ->
            if (child.isDirectory) deleteChildrenRecursively(child.documentId)
            deleteSource(child)
        }
    }

    fun isEmpty(documentId: String = rootId): Boolean =
        runCatching { list(documentId).isEmpty() }.getOrDefault(false)

    fun deleteSource(entry: SafEntry): Boolean = runCatching {
        DocumentsContract.deleteDocument(context.contentResolver, entry.uri)
    }.getOrDefault(false)

    private fun fastMove(entry: SafEntry, targetFile: File): Boolean {
        val sourcePath = legacyPath(entry.uri) ?: return false
        val source = File(sourcePath)
        // Skip the rename when the source is not a readable file and let
        // ContentResolver handle the copy.
        if (!source.isFile || !source.canRead()) return false
        return runCatching {
            !targetFile.exists() || targetFile.delete()
        }.getOrDefault(false) &&
            runCatching { source.renameTo(targetFile) }.getOrDefault(false)
    }

    // Maps a tree document URI to a plain filesystem path where the documents
    // provider exposes one. Providers other than ExternalStorage return null.
    fun legacyPath(uri: Uri): String? {
        if (uri.authority != "com.android.externalstorage.documents") return null
        return runCatching {
            val docId = DocumentsContract.getDocumentId(uri)
            // For "primary:Download/a.bin" the result is the external storage directory plus
            // "/Download/a.bin".
            val volume = docId.substringBefore(':', "")
            val relPath = docId.substringAfter(':', "")
            // A volume root has no relative part and gets no path.
            if (relPath.isEmpty()) return null
            if (volume == "primary") {
                "${Environment.getExternalStorageDirectory()}/$relPath"
            } else {
                "/storage/$volume/$relPath"
            }
        }.getOrNull()
    }
}
