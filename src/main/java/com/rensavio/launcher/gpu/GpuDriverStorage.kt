package com.rensavio.launcher.gpu

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipInputStream

/** An installed Vulkan driver; [selectionValue] is what the prefs store when it is selected. */
data class GpuDriver(
    val label: String,
    val selectionValue: String,
    val imported: Boolean,
    val vendor: String?,
    val version: String?,
    val description: String?,
    val libraryName: String,
    /** The folder that holds the driver's files. */
    val directory: java.io.File,
)

/**
 * Custom Vulkan drivers in the app's files, one folder each. A driver package is a zip with a
 * [METADATA] file (name, vendor, driverVersion, description, libraryName) beside the library it
 * names. Imported drivers live under `gpu-drivers/imported`, the ones the APK's assets carry
 * (under [BUNDLED_ASSETS]) under `gpu-drivers/bundled`.
 */
object GpuDriverStorage {
    const val METADATA = "meta.json"
    const val BUNDLED_ASSETS = "gpu-drivers"

    private fun root(context: Context) = File(context.filesDir, "gpu-drivers")

    fun importZip(context: Context, config: GpuDriverConfig, uri: Uri): Result<GpuDriver> = runCatching {
        val imported = File(root(context), "imported").apply { mkdirs() }
        val temp = File(imported, ".import-${System.nanoTime()}")
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                unzip(input ?: error("the file could not be opened"), temp)
            }
            val meta = read(temp, imported = true) ?: error("the package has no $METADATA")
            val dest = File(imported, meta.selectionValue.substringAfter(':'))
            dest.deleteRecursively()
            check(temp.renameTo(dest)) { "could not store ${meta.label}" }
            meta.copy(directory = dest)
        } finally {
            temp.deleteRecursively()
        }
    }

    /** Installs the drivers that the APK's assets carry and are not installed yet. */
    fun ensureBundled(context: Context, config: GpuDriverConfig): Result<Unit> = runCatching {
        val assets = context.assets
        for (name in assets.list(BUNDLED_ASSETS).orEmpty()) {
            val dest = File(root(context), "bundled/$name")
            if (File(dest, METADATA).isFile) continue
            for (file in assets.list("$BUNDLED_ASSETS/$name").orEmpty()) {
                dest.mkdirs()
                assets.open("$BUNDLED_ASSETS/$name/$file").use { input -> File(dest, file).outputStream().use(input::copyTo) }
            }
        }
    }

    fun list(context: Context, config: GpuDriverConfig): List<GpuDriver> =
        listOf("bundled" to false, "imported" to true).flatMap { (kind, imported) ->
            File(root(context), kind).listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }
                .sortedBy { it.name }.mapNotNull { read(it, imported) }
        }

    /** Deletes an imported driver; bundled ones stay. */
    fun delete(context: Context, config: GpuDriverConfig, driver: GpuDriver): Boolean =
        driver.imported && driver.directory.deleteRecursively()

    /** The driver in [dir], or null without metadata; a library it names that is missing is an error. */
    internal fun read(dir: File, imported: Boolean): GpuDriver? {
        val meta = File(dir, METADATA).takeIf { it.isFile } ?: return null
        val json = JSONObject(meta.readText())
        val name = json.optString("name").ifBlank { error("$METADATA names no driver") }
        val library = json.optString("libraryName").ifBlank { error("$METADATA names no library") }
        check(File(dir, library).isFile) { "the package has no $library" }
        val id = listOf(name, json.optString("driverVersion")).filter { it.isNotBlank() }
            .joinToString("-") { it.lowercase().replace(Regex("[^a-z0-9._-]+"), "-") }
        return GpuDriver(name, "${if (imported) "imported" else "bundled"}:$id", imported,
            json.optString("vendor").ifBlank { null }, json.optString("driverVersion").ifBlank { null },
            json.optString("description").ifBlank { null }, library, dir)
    }

    private fun unzip(input: java.io.InputStream, dest: File) {
        val root = dest.canonicalFile
        ZipInputStream(input).use { zin ->
            generateSequence { zin.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                val out = File(dest, entry.name).canonicalFile
                require(out.toPath().startsWith(root.toPath())) { "the package has an entry outside it: ${entry.name}" }
                out.parentFile?.mkdirs()
                out.outputStream().use(zin::copyTo)
            }
        }
    }
}
