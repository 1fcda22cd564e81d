/*
 * Shows the options of one LauncherOptionScreen, chosen by the key in EXTRA_SCREEN. It lists the
 * settings whose screen equals that key and draws them with LauncherActivity.addOption, so they
 * save to the same preferences that the main screen and Play read. Its action button starts the
 * screen's actionActivity.
 */
package com.rensavio.launcher

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.rensavio.launcher.ui.ScreenChrome

/** One [LauncherOptionScreen]: its hint, its options, and its action button. */
class OptionScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra(EXTRA_SCREEN)
        // A missing or unknown key finishes the activity before any layout is set.
        val screen = LauncherHost.config.screens.firstOrNull { it.key == key } ?: run { finish(); return }
        setContentView(R.layout.activity_option_screen)
        ScreenChrome.install(this, screen.title)
        findViewById<TextView>(R.id.pl_option_screen_hint).text = screen.hint
        val rows = findViewById<LinearLayout>(R.id.pl_option_screen_rows)
        LauncherHost.config.settings.filter { it.screen == key }.forEach { LauncherActivity.addOption(this, rows, it) }
        findViewById<Button>(R.id.pl_option_screen_action).apply {
            text = screen.actionLabel
            setOnClickListener { startActivity(Intent(this@OptionScreenActivity, screen.actionActivity)) }
        }
        OptionRows.goneIfBlank(findViewById(R.id.pl_option_screen_action_hint), screen.actionHint)
    }

    companion object {
        /**
         * Set by the launcher's screen buttons to a LauncherOptionScreen key.
         */
        const val EXTRA_SCREEN = "com.rensavio.launcher.SCREEN"
    }
}
