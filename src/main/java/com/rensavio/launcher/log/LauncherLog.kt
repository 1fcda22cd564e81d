package com.rensavio.launcher.log

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The launcher's file log, in the app's external files ([file], set by [CrashReporter.install]).
 * Lines are written only while [enabled]; errors always go to logcat too.
 */
object LauncherLog {
    private var tag = "launcher"

    @Volatile var enabled = false

    @Volatile internal var file: File? = null

    fun setTag(value: String) {
        tag = value
    }

    @Synchronized
    fun write(area: String, text: String) {
        if (!enabled) return
        val target = file ?: return
        runCatching {
            target.parentFile?.mkdirs()
            target.appendText("${STAMP.format(Date())} [$area] $text\n")
        }
    }

    fun e(area: String, text: String, throwable: Throwable? = null) {
        Log.e("$tag/$area", text, throwable)
        write(area, if (throwable == null) "E $text" else "E $text: $throwable")
    }

    fun e(area: String, text: () -> String) = e(area, text())

    private val STAMP = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
}
