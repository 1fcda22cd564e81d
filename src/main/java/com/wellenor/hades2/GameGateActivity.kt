package com.wellenor.hades2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.rensavio.launcher.log.CrashReporter
import com.rensavio.launcher.log.LauncherLog

/**
 * The step between the launcher's Play and [MainActivity]: with mods enabled, brings the staged
 * mod runtime and Dual Screen up to date, swaps in the bake cache of the enabled mods, runs a
 * prepare pass of the game when that cache must be rebuilt, then starts the game with the
 * launcher's extras.
 * A stopped launch tells the user why and goes back.
 */
class GameGateActivity : Activity() {

    private var prepareStartedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        // A launch without enabled mods has no mod step.
        if (intent.getStringExtra("com.rensavio.launcher.MODS_ENABLED").isNullOrEmpty()) return launch()
        val stopped = try {
            if (ModRuntimeRefresh.checkForLaunch(this) is ModRuntimeRefresh.Outcome.Refreshed)
                getString(R.string.h2_gate_runtime_refreshed)
            else {
                BundledDualScreenMod.refreshForLaunch(this)
                null
            }
        } catch (e: Exception) {
            LauncherLog.e("gate", "launch check failed", e)
            e.message ?: e.javaClass.simpleName
        }
        if (stopped != null) return stop(stopped)
        ModBakeCache.sync(this)
        if (ModBakeCache.rebuildPending(this)) {
            LauncherLog.write("gate", "bake cache missing -- prepare pass first")
            prepareStartedAt = System.currentTimeMillis()
            @Suppress("DEPRECATION")
            startActivityForResult(gameIntent().putExtra(EXTRA_MODS_PREPARE, true), REQUEST_PREPARE)
        } else {
            launch()
        }
    }

    @Deprecated("framework callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PREPARE) return super.onActivityResult(requestCode, resultCode, data)
        ModPrepare.awaitExit(this, prepareStartedAt) { exit, ended ->
            // A pass that crashed never finished the cache.
            if (ended && exit?.let(CrashReporter::isUncleanGameExit) != true) launch()
            else stop(getString(R.string.h2_gate_prepare_failed))
        }
    }

    private fun gameIntent() = Intent(this, MainActivity::class.java).apply { intent.extras?.let(::putExtras) }

    private fun launch() {
        startActivity(gameIntent())
        finish()
    }

    private fun stop(reason: String) {
        LauncherLog.write("gate", "launch stopped: $reason")
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        finish()
    }

    companion object {
        const val EXTRA_MODS_PREPARE = "com.wellenor.hades2.extra.MODS_PREPARE"
        private const val REQUEST_PREPARE = 1
    }
}
