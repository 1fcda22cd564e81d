/*
 * Timestamps a game session on start and logs the elapsed whole seconds on stop. start must come
 * first, because stop measures from the one shared startedAt.
 */
package com.wellenor.hades2

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import com.rensavio.launcher.log.LauncherLog

/** Marks the start and end of a game session in logcat and the launcher log. */
object GameLog {
    private const val TAG = "hades2/game"
    private var startedAt = 0L

    @JvmStatic
    fun start(activity: Activity) {
        startedAt = SystemClock.elapsedRealtime()
        // Only the sorted extra key names are logged, never their values.
        val extras = activity.intent?.extras?.keySet()?.sorted().orEmpty()
        Log.i(TAG, "game session start, extras: $extras")
        LauncherLog.write("game", "session start (${extras.size} launcher extras)")
    }

    @JvmStatic
    fun stop() {
        // Integer division truncates, so 1999 ms reports 0s.
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000
        Log.i(TAG, "game session end after ${seconds}s")
        LauncherLog.write("game", "session end after ${seconds}s")
    }
}
