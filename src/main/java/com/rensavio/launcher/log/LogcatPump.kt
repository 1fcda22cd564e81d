package com.rensavio.launcher.log

import android.app.Activity

/** Copies this process's log into Downloads/HadesII while the game runs. */
class LogcatPump private constructor() {
    fun stop(): Unit = TODO("issue: game")

    companion object {
        fun start(activity: Activity, name: String): LogcatPump = TODO("issue: game")
    }
}
