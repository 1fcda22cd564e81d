/*
 * The start function makes the Downloads/HadesII folder, starts `logcat` limited to this process's
 * pid, and hands its output to a daemon thread that copies it into a timestamped file. The stop
 * function then ends `logcat` and waits briefly for that copy to finish.
 */
package com.rensavio.launcher.log

import android.app.Activity
import android.os.Environment
import android.os.Process
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Copies this process's log, as the device's `logcat` prints it, into Downloads/HadesII/<name>-<time>.log
 * until [stop].
 */
class LogcatPump private constructor(private val logcat: java.lang.Process, private val copier: Thread, val file: File) {

    /**
     * Destroying `logcat` ends its output stream, so the copier's `copyTo` returns. The join waits
     * at most one second and does not throw if the copy is still running.
     */
    fun stop() {
        logcat.destroy()
        copier.join(1_000)
    }

    companion object {
        /** Null when the log tool cannot be started or the folder cannot be written. */
        fun start(activity: Activity, name: String): LogcatPump? = runCatching {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "HadesII")
            check(dir.isDirectory || dir.mkdirs()) { "could not create $dir" }
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val file = File(dir, "$name-$stamp.log")
            // The error stream is merged into the output, so `logcat`'s own messages land in the
            // same file.
            val logcat = ProcessBuilder("logcat", "-v", "threadtime", "--pid=${Process.myPid()}")
                .redirectErrorStream(true).start()
            val copier = Thread({
                // `runCatching` lets the thread end quietly when the stream closes under it after
                // `stop`.
                runCatching { logcat.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } } }
            }, "logcat-pump-$name").apply { isDaemon = true; start() }
            LogcatPump(logcat, copier, file)
        }.onFailure { Log.w("launcher/logcat", "logcat pump not started for ${activity.localClassName}", it) }.getOrNull()
    }
}
