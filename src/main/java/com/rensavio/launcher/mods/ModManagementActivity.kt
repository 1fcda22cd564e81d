package com.rensavio.launcher.mods

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Switches mods on and off and installs them. */
class ModManagementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue: mods")
    }
}
