package com.rensavio.launcher.databuild

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Imports the game's data: pick the sources, inspect, build with progress. */
class DataBuildActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("issue: import")
    }
}
