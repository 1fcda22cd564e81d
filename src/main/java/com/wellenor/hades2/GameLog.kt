package com.wellenor.hades2

import android.app.Activity

/** The game process's log session. */
object GameLog {
    @JvmStatic fun start(activity: Activity): Unit = TODO("issue: game")
    @JvmStatic fun stop(): Unit = TODO("issue: game")
}
