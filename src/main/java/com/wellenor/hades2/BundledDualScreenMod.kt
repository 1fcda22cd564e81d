/*
 * Keeps a built-in mod's runtime script and metadata JSON under the app's external "hades2-mods"
 * folder in step with the bundled asset. Registration means both files exist, and completeInstall
 * creates the metadata once the runtime has been staged. Before launch, refreshRuntime rewrites
 * each file only when its bytes differ, using a synced temp file and a move, and turns any failure
 * into an IllegalStateException. previousSelection separately reads the saved list of enabled
 * mods.
 */
package com.wellenor.hades2

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object BundledDualScreenMod {
    const val GUID = "RensaVio-DualScreen"
    const val LABEL = "Dual Screen"
    const val AUTHOR = "Built-in"
    const val DESCRIPTION = "Inventory, Boons, Arcana, and Gifts on a second display with independent touch controls."

    private const val METADATA = "plugins/$GUID/pache-modinfo.json"
    private const val RUNTIME = "runtime/dual_screen.lua"

    fun registered(context: Context): Boolean =
        context.getExternalFilesDir(null)?.let { registered(File(it, "hades2-mods")) } == true

    fun registered(modsRoot: File): Boolean =
        File(modsRoot, METADATA).isFile && File(modsRoot, RUNTIME).isFile

    fun requiredFiles(context: Context): List<File> {
        val root = context.getExternalFilesDir(null)?.let { File(it, "hades2-mods") }
            ?: return listOf(File("/missing-dual-screen-registration"))
        return listOf(File(root, METADATA), File(root, RUNTIME))
    }

    /**
     * Returns false if there is no external storage or the mod isn't registered, and true if
     * either file was replaced.
     */
    fun refreshForLaunch(context: Context): Boolean =
        context.getExternalFilesDir(null)?.let { refreshRuntime(File(it, "hades2-mods"), { context.assets.open("mod-runtime/dual_screen.lua") }) } == true

    internal fun refreshRuntime(
        modsRoot: File,
        openAsset: () -> InputStream,
        publish: (File, File) -> Unit = { from, to ->
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        },
    ): Boolean {
        // This check guarantees that both files exist, so the readBytes calls in replaceChanged
        // can find them.
        if (!registered(modsRoot)) return false
        try {
            val expected = openAsset().use { it.readBytes() }
            check(expected.isNotEmpty()) { "the bundled mod payload is empty" }
            val runtimeChanged = replaceChanged(File(modsRoot, RUNTIME), expected, publish)
            val metadataChanged = replaceChanged(File(modsRoot, METADATA), metadataBytes(), publish)
            // Both results are stored first, so the metadata is refreshed even when the runtime
            // already changed and || would short-circuit.
            return runtimeChanged || metadataChanged
        } catch (error: Exception) {
            throw IllegalStateException(
                "Dual Screen could not be updated for this app version. Game launch was stopped. " +
                    (error.message ?: "Storage update failed."),
                error,
            )
        }
    }

    private fun metadataBytes(): ByteArray =
        "{\"guid\":\"$GUID\",\"name\":\"$LABEL\",\"author\":\"$AUTHOR\",\"version\":\"1.0\",\"description\":\"$DESCRIPTION\"}"
            .toByteArray(Charsets.UTF_8)

    /** Writes the bytes to a synced temp file and publishes it only when the target differs. */
    private fun replaceChanged(target: File, expected: ByteArray, publish: (File, File) -> Unit): Boolean {
        if (target.readBytes().contentEquals(expected)) return false
        val temp = File.createTempFile(".dual-screen-", ".tmp", target.parentFile)
        try {
            FileOutputStream(temp).use {
                it.write(expected)
                // Syncing before publishing means the moved file's contents are on disk before the
                // target is replaced.
                it.fd.sync()
            }
            publish(temp, target)
        } catch (e: Throwable) {
            temp.delete()
            throw e
        }
        // After a move this finds nothing; it only removes a temp file that publish left behind.
        temp.delete()
        return true
    }

    /**
     * Returns null when the file is absent. For each line, text after '#' is dropped, so "Foo #
     * note" becomes "Foo". Blank and unknown names are skipped, and file order is kept without
     * duplicates.
     */
    @Throws(FileNotFoundException::class)
    fun previousSelection(modsRoot: File, knownRows: Set<String>): Set<String>? =
        File(modsRoot, "enabled-mods.txt").takeIf { it.isFile }
            ?.readLines(Charsets.UTF_8)
            ?.map { it.substringBefore('#').trim() }
            ?.filterTo(LinkedHashSet()) { it.isNotEmpty() && it in knownRows }

    fun completeInstall(modsRoot: File) {
        check(File(modsRoot, RUNTIME).isFile) { "bundled Dual Screen runtime was not staged" }
        val metadata = File(modsRoot, METADATA)
        // parentFile is non-null because METADATA contains directory parts.
        check(metadata.parentFile!!.isDirectory || metadata.parentFile!!.mkdirs()) { "could not register bundled Dual Screen" }
        val temp = File(metadata.parentFile, "${metadata.name}.tmp")
        temp.writeBytes(metadataBytes())
        // A failed rename raises IllegalStateException and leaves the .tmp file in place.
        check(temp.renameTo(metadata)) { "could not publish bundled Dual Screen registration" }
    }
}
