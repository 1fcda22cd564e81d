/*
 * Waits for the game process to leave the running-process list by polling on the main thread every
 * POLL_MS, then asks CrashReporter for its exit record since the given wall-clock time. The
 * callback receives that record with true, or after WAIT_MS receives null with whether the process
 * is gone.
 */
package com.wellenor.hades2

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.rensavio.launcher.log.CrashReporter
import com.rensavio.launcher.log.LauncherLog

/**
 * Polls on the main looper until the game process of a prepare pass is gone,
 * then reports its exit record, or gives up after [WAIT_MS] without one.
 */
object ModPrepare {

    private const val POLL_MS = 100L
    private const val WAIT_MS = 5000L

    fun awaitExit(
        context: Context,
        sinceWallClock: Long,
        done: (ApplicationExitInfo?, result: Boolean) -> Unit,
    ) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val process = "${app.packageName}:game"
        val started = SystemClock.elapsedRealtime()
        val handler = Handler(Looper.getMainLooper())
        val poll = object : Runnable {
            override fun run() {
                val running = runCatching {
                    // A missing ActivityManager or a failed lookup counts as not running, so the
                    // exit record is queried right away.
                    am?.runningAppProcesses?.any { it.processName == process } == true
                }.getOrDefault(false)
                val info = if (running) {
                    null
                } else {
                    CrashReporter.latestGameExitSince(app, process, sinceWallClock)
                }
                if (info != null) {
                    LauncherLog.write("mods", "prepare pass ended: ${CrashReporter.describe(info)}")
                    done(info, true)
                } else if (SystemClock.elapsedRealtime() - started > WAIT_MS) {
                    LauncherLog.write("mods", "prepare pass ended with no exit record (process ${if (running) "still running" else "gone"})")
                    done(null, !running)
                } else {
                    handler.postDelayed(this, POLL_MS)
                }
            }
        }
        handler.post(poll)
    }
}
