package com.rensavio.launcher.log

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import com.rensavio.launcher.UncleanExitFilter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Crash reporting for every process of the app: uncaught exceptions go to the launcher log and
 * logcat, and the launcher copies the game's unclean exits, as the system recorded them, into the
 * launcher log.
 */
object CrashReporter {
    private const val PREFS = "launcher_crash_reporter"
    private const val KEY_SEEN = "seen_exit_ms"

    fun install(app: Application, process: String) {
        val name = if (process == app.packageName) "launcher" else process.substringAfter(':')
        app.getExternalFilesDir(null)?.let { LauncherLog.file = File(it, "logs/$name.log") }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            LauncherLog.e("crash", "uncaught in $process on ${thread.name}", error)
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Writes the game's unclean exits recorded since the last run to the launcher log; the launcher
     * calls it once its Debug log setting is applied.
     */
    fun reportGameExits(app: Application) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val seen = prefs.getLong(KEY_SEEN, 0L)
        val exits = runCatching { exits(app) }.getOrDefault(emptyList()).filter { it.timestamp > seen }
        exits.filter(UncleanExitFilter(this)).sortedBy { it.timestamp }.forEach {
            LauncherLog.e("crash", "the game exited uncleanly: ${describe(it)}")
        }
        exits.maxOfOrNull { it.timestamp }?.let { prefs.edit().putLong(KEY_SEEN, it).apply() }
    }

    private fun exits(context: Context): List<ApplicationExitInfo> =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getHistoricalProcessExitReasons(context.packageName, 0, 0)

    /** The newest exit record of [process] at or after [sinceWallClock], or null. */
    fun latestGameExitSince(context: Context, process: String, sinceWallClock: Long): ApplicationExitInfo? =
        runCatching { exits(context) }.getOrDefault(emptyList())
            .filter { it.processName == process && it.timestamp >= sinceWallClock }
            .maxByOrNull { it.timestamp }

    fun describe(info: ApplicationExitInfo): String {
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(info.timestamp))
        val reason = REASONS[info.reason] ?: "reason ${info.reason}"
        return "${info.processName} $reason (status ${info.status}) at $at" +
            (info.description?.let { ": $it" } ?: "")
    }

    /** An exit of a game process that the game did not choose: a crash, an ANR, or the system's kill. */
    fun isUncleanGameExit(info: ApplicationExitInfo): Boolean =
        info.processName?.contains(':') == true && info.reason in UNCLEAN

    private val UNCLEAN = setOf(
        ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE,
        ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
        ApplicationExitInfo.REASON_LOW_MEMORY,
    )

    private val REASONS = mapOf(
        ApplicationExitInfo.REASON_EXIT_SELF to "exited",
        ApplicationExitInfo.REASON_SIGNALED to "signaled",
        ApplicationExitInfo.REASON_CRASH to "crashed",
        ApplicationExitInfo.REASON_CRASH_NATIVE to "crashed in native code",
        ApplicationExitInfo.REASON_ANR to "stopped responding",
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE to "failed to start",
        ApplicationExitInfo.REASON_LOW_MEMORY to "was killed for memory",
        ApplicationExitInfo.REASON_USER_REQUESTED to "was closed by the user",
    )
}
