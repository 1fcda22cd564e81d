package com.wellenor.hades2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.rensavio.launcher.log.LauncherLog
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Brings the staged mod runtime in `hades2-mods/` up to date with the APK's
 * assets, checked once per build identity.
 *
 * Every runtime file is compared against its APK asset by content. When any
 * of them differs, the bake stamps of the live cache and of every stash set
 * are deleted first, then the stale files are replaced and verified.
 */
object ModRuntimeRefresh {

    private const val TAG = "hades2/modrefresh"
    private const val PREFS = "hades2_mod_runtime"
    private const val KEY_CHECKED = "checked_build"
    private const val STAMP = "stamp.txt"
    private const val LIVE_CACHE = "plugins_data/_sjson_cache"
    private const val STASHES = "plugins_data/_sjson_sets"
    private const val TEMP_PREFIX = ".mod-runtime-"

    /**
     * The runtime files shipped in the APK, staging path to asset path.
     */
    val FILES: List<Pair<String, String>> = listOf(
        "bootstrap.lua" to "mod-runtime/bootstrap.lua",
        "runtime/rom.lua" to "mod-runtime/rom.lua",
        "runtime/loader.lua" to "mod-runtime/loader.lua",
        "runtime/mapsweep.lua" to "mod-runtime/mapsweep.lua",
        "runtime/dual_screen.lua" to "mod-runtime/dual_screen.lua",
    )

    sealed class Outcome {
        /** This build has already been checked once. */
        object SameBuild : Outcome()

        /** A new build, but no staged mods to reconcile. */
        object NoMods : Outcome()

        /** Every runtime file already matched the APK. */
        object Current : Outcome()

        /** These files were overwritten; bake stamps were cleared. */
        class Refreshed(val files: List<String>) : Outcome()
    }

    /**
     * The once-per-build check on the launch path. The build is recorded on
     * every outcome except a failed check.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun checkForLaunch(context: Context): Outcome {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val identity = buildIdentity(context)
        val outcome = evaluate(
            modsRoot = File(checkNotNull(context.getExternalFilesDir(null)) { "external storage is unavailable" }, "hades2-mods"),
            identity = identity,
            stored = prefs.getString(KEY_CHECKED, null),
            record = { prefs.edit().putString(KEY_CHECKED, it).also { editor -> check(editor.commit()) { "could not save the check" } } },
            openAsset = { context.assets.open(it) },
        )
        when (outcome) {
            is Outcome.SameBuild -> Log.i(TAG, "build $identity already checked -- skipped")
            is Outcome.NoMods -> log("no staged mods -- nothing to refresh (build $identity)")
            is Outcome.Current -> log("staged runtime matches the APK (build $identity)")
            is Outcome.Refreshed -> log(
                "refreshed ${outcome.files.joinToString()} for build $identity; bake stamps cleared, launch stopped",
            )
        }
        return outcome
    }

    /** The build identity: source revision plus the package's lastUpdateTime. */
    @Throws(PackageManager.NameNotFoundException::class)
    fun buildIdentity(context: Context): String {
        val pm = context.packageManager
        val info = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(context.packageName, 0)
        }
        // The identity changes whenever lastUpdateTime does, so every reinstall or update gets
        // checked once.
        return "${BuildConfig.BUILD_ID}@${info.lastUpdateTime}"
    }

    /** Everything but the PackageInfo lookup; see [checkForLaunch]. */
    @Throws(IOException::class)
    internal fun evaluate(
        modsRoot: File,
        identity: String,
        stored: String?,
        record: (String) -> Unit,
        openAsset: (String) -> InputStream,
        publish: (from: File, to: File) -> Unit = {
                from, to -> Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        },
    ): Outcome {
        if (stored == identity) return Outcome.SameBuild
        // With no plugins folder the build is still recorded, so mods staged later are not checked
        // until the identity changes.
        if (!File(modsRoot, "plugins").isDirectory) {
            record(identity)
            return Outcome.NoMods
        }
        val changed = refresh(modsRoot, openAsset, publish)
        // This is recorded only after refresh returns. If refresh throws, the next launch checks
        // everything again.
        record(identity)
        return if (changed.isEmpty()) Outcome.Current else Outcome.Refreshed(changed)
    }

    /**
     * Reconciles every runtime file whose content differs from its APK asset,
     * clearing the stamps whenever anything changed. Returns the paths that
     * were rewritten.
     */
    @Throws(IOException::class)
    internal fun refresh(
        modsRoot: File,
        openAsset: (String) -> InputStream,
        publish: (from: File, to: File) -> Unit,
    ): List<String> {
        val expected = FILES.map { (path, asset) ->
            val bytes = openAsset(asset).use { it.readBytes() }
            // An empty asset aborts the pass here, before any stamp is cleared or file is touched.
            check(bytes.isNotEmpty()) { "the APK asset $asset is empty" }
            path to bytes
        }
        val stale = expected.filter { (path, bytes) ->
            val target = File(modsRoot, path)
            // A missing runtime file counts as stale and gets written.
            !target.isFile || !target.readBytes().contentEquals(bytes)
        }
        if (stale.isEmpty()) return emptyList()
        // Clear the stamps before touching the runtime; a failed wipe stops here.
        invalidateBakes(modsRoot)
        // Files are replaced in FILES order. If one fails, the earlier ones stay replaced and the
        // stamps stay cleared, and the next launch finishes the rest.
        for ((path, bytes) in stale) replace(File(modsRoot, path), bytes, publish)
        return stale.map { it.first }
    }

    /**
     * Deletes every stamp -- the live cache's and each stash set's.
     */
    internal fun invalidateBakes(modsRoot: File) {
        val scopes = buildList {
            add(File(modsRoot, LIVE_CACHE))
            // A missing stash folder leaves only the live cache. Plain files among the stash sets
            // are ignored.
            File(modsRoot, STASHES).listFiles()?.filter(File::isDirectory)?.let(::addAll)
        }
        for (scope in scopes) {
            val stamp = File(scope, STAMP)
            // An absent stamp is fine. A stamp that cannot be deleted throws before any runtime
            // file changes.
            check(!stamp.exists() || stamp.delete()) { "could not clear ${stamp.path}" }
        }
    }

    /** Write-to-temp, sync, publish, verify -- same folder, so the rename is atomic. */
    @Throws(IOException::class)
    private fun replace(target: File, bytes: ByteArray, publish: (from: File, to: File) -> Unit) {
        val dir = target.parentFile!!
        check(dir.isDirectory || dir.mkdirs()) { "could not create ${dir.path}" }
        // Sweep temps left behind by an interrupted earlier write.
        dir.listFiles()?.filter { it.name.startsWith(TEMP_PREFIX) }?.forEach(File::delete)
        // The name keeps TEMP_PREFIX so that the sweep above can find it if this write is
        // interrupted.
        val temp = File.createTempFile(TEMP_PREFIX, ".tmp", dir)
        try {
            temp.outputStream().use { out ->
                out.write(bytes)
                // The data is synced before the rename, so the target name never points at
                // unflushed content.
                out.fd.sync()
            }
            publish(temp, target)
        } finally {
            // After a successful move nothing is left to delete. After a failure this removes the
            // partial temp.
            temp.delete()
        }
        // The file the loader will read, byte for byte -- not the writer's word for it.
        check(target.readBytes().contentEquals(bytes)) { "verification failed for ${target.name}" }
    }

    private fun log(message: String) {
        Log.i(TAG, message)
        LauncherLog.write("mods", "runtime refresh: $message")
    }
}
