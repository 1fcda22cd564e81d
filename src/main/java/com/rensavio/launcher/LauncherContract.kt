package com.rensavio.launcher

import android.content.Context
import java.io.File

/** The names shared by the launcher and the game process. */
object LauncherContract {
    /** The intent extra that carries the value of the option [optionKey]. */
    fun extraNameFor(optionKey: String): String = "com.rensavio.launcher.option.$optionKey"

    /** Written by the game once a launch has run long enough with frames presented. */
    fun launchConfirmedFile(context: Context): File = File(context.filesDir, "launch-confirmed")
}
