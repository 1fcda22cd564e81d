package com.rensavio.launcher.ui

import android.os.SystemClock

/** BACK arms the exit ([onExitArmed]); a second BACK within [windowMs] exits ([onExit]). */
class DoubleBackToExitHandler(
    private val onExitArmed: () -> Unit,
    private val onExit: () -> Unit,
    private val windowMs: Long = 2_000L,
) {
    private var armedAt = Long.MIN_VALUE

    fun onBackPressed() {
        val now = SystemClock.uptimeMillis()
        if (armedAt != Long.MIN_VALUE && now - armedAt <= windowMs) {
            armedAt = Long.MIN_VALUE
            onExit()
        } else {
            armedAt = now
            onExitArmed()
        }
    }
}
