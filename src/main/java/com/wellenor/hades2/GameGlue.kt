package com.wellenor.hades2

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.rensavio.launcher.LauncherContract
import com.rensavio.launcher.input.ControllerRemap
import com.rensavio.launcher.input.GamepadKeyPolicy
import com.rensavio.launcher.log.LauncherLog
import com.rensavio.launcher.log.LogcatPump
import com.rensavio.launcher.ui.DoubleBackToExitHandler
import com.rensavio.launcher.ui.FpsOverlayLayout

import java.util.Locale

/**
 * Launcher <-> engine integration for the game activity. Every entry point is `@JvmStatic` so the activity
 * can call it directly.
 *
 * Launcher extras:
 *  - `ASPECT`          — advisory render aspect; only logged.
 *  - `fps_limit`       — the user's FPS choice: `frameUsFromIntent` converts it to `HADES2_FRAME_US`.
 *                        The value is the decimal fps or `unlimited` (-> `HADES2_FRAME_US=0`, no sleep in the
 *                        frame loop). Absent -> boot.c's default pacing.
 *  - `SHOW_FPS`        — boolean; draws a small FPS line over the game window (see `attachFpsOverlay`).
 *  - `DEBUG_LOG`       — boolean; enables the file logger and pumps this process's logcat to
 *                        `Downloads/HadesII` (see [LogcatPump]).
 *
 * Once the game has been alive for LAUNCH_CONFIRM_MS with frames presented, a launch-confirmation marker is
 * written. BACK is intercepted: a first press toasts, only a second press within the window finishes the
 * game activity.
 */
object GameGlue {

    private const val TAG = "hades2/glue"

    /** The game must have been alive this long, with frames presented, before the launch is confirmed. */
    private const val LAUNCH_CONFIRM_MS = 30_000L

    private const val LAUNCH_CONFIRM_POLL_MS = 1_000L

    /** `MACHISMO_FPS` value used when the FPS overlay is not shown. */
    private const val PRESENT_COUNTER_INTERVAL_S = "5"

    /**
     * Process-wide state shared by every activity instance; onGameDestroy resets it so a later
     * launch starts clean.
     */
    private var doubleBack: DoubleBackToExitHandler? = null
    private var confirmHandler: Handler? = null
    private var confirmPoll: Runnable? = null
    private var fpsHandler: Handler? = null
    private var fpsUpdate: Runnable? = null
    private var fpsLabel: TextView? = null
    private var pump: LogcatPump? = null

    /** Render-size defaults for specific device models; empty keeps the native resolution. */
    @JvmStatic
    fun deviceRenderEnv(model: String): Map<String, String> {
        // Exact model-name match; any other string keeps the native resolution.
        if (model == "Retroid Pocket Mini V2") {
            val out = linkedMapOf("HADES2_RENDER_W" to "1280", "HADES2_RENDER_H" to "720")
            Log.i(TAG, "device render default for '$model': $out (developer env file may override)")
            return out
        }
        Log.i(TAG, "native render resolution retained for device model '$model'")
        return emptyMap()
    }

    /** Reads the launcher extras, sets up the FPS overlay, launch confirmation, the DEBUG_LOG logcat pump
     *  and the double-BACK exit handler. */
    @JvmStatic
    fun onGameCreate(activity: Activity) {
        val aspect = activity.intent?.getStringExtra("com.rensavio.launcher.ASPECT")
        val fps = activity.intent?.getBooleanExtra("com.rensavio.launcher.SHOW_FPS", false) ?: false
        val debug = activity.intent?.getBooleanExtra("com.rensavio.launcher.DEBUG_LOG", false) ?: false
        // Mirror the launcher's DEBUG LOG toggle into the port-local file logger (disabled unless debug is on).
        LauncherLog.enabled = debug
        Log.i(TAG, "launcher extras: aspect=$aspect showFps=$fps debug=$debug (aspect is advisory; FPS uses the renderer's present counter)")
        // The overlay refreshes its label every 500 ms, so the shown interval is 0.5 rather than
        // the default constant.
        MainActivity.nativeSetEnv("MACHISMO_FPS", if (fps) "0.5" else PRESENT_COUNTER_INTERVAL_S)
        if (fps) attachFpsOverlay(activity)
        startLaunchConfirmation(activity)
        // The null check keeps a second create before destroy from starting a second pump.
        if (debug && pump == null) {
            pump = LogcatPump.start(activity, "game")
            Log.i(TAG, "logcat pump started -> Downloads/HadesII")
        }
        doubleBack = DoubleBackToExitHandler(
            onExitArmed = { Toast.makeText(activity, R.string.back_again_to_exit, Toast.LENGTH_SHORT).show() },
            onExit = {
                Log.i(TAG, "double-BACK confirmed -- finishing the game activity with RESULT_OK")
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            },
        )
    }

    /**
     * Translate the launcher's FPS extra into the `HADES2_FRAME_US` value. Returns microseconds-per-frame
     * (1_000_000/fps), `0` for `unlimited` (no sleep at all), or `-1` when the extra is absent/unparseable (the
     * env var is then left unset so `boot.c` falls back to its own default pacing). The launcher writes
     * `fps_limit` as the decimal fps, or `unlimited`.
     */
    @JvmStatic
    fun frameUsFromIntent(activity: Activity): Int {
        val raw = activity.intent?.getStringExtra(LauncherContract.extraNameFor("fps_limit"))
        return when {
            raw == null -> {
                Log.i(TAG, "no FPS limit extra -- leaving boot.c's default pacing alone")
                -1
            }
            raw == "unlimited" -> {
                Log.i(TAG, "FPS limit: unlimited -> HADES2_FRAME_US=0 (no sleep in the frame loop)")
                0
            }
            else -> raw.toIntOrNull()?.takeIf { it > 0 }?.let { fps ->
                val us = 1_000_000 / fps
                Log.i(TAG, "FPS limit: $fps fps -> HADES2_FRAME_US=$us")
                us
            } ?: run {
                Log.w(TAG, "unrecognised FPS limit '$raw' -- leaving boot.c's default pacing alone")
                -1
            }
        }
    }

    /** Whether the launcher sent an explicit display resolution choice. */
    @JvmStatic
    fun hasDisplayResolutionChoice(activity: Activity): Boolean =
        activity.intent?.hasExtra(LauncherContract.extraNameFor("render_res")) == true

    /**
     * Translate the launcher's render-options extras into engine env vars. Only keys present on the intent
     * are returned, so absent options leave the engine's defaults untouched; no intent means an empty map.
     */
    @JvmStatic
    fun launcherEnvFromIntent(activity: Activity): Map<String, String> {
        val intent = activity.intent ?: return emptyMap()
        val out = mutableMapOf<String, String>()

        intent.getStringExtra(LauncherContract.extraNameFor("render_res"))?.let { token ->
            val panel = DisplayResolution.panelOf(activity.windowManager)
            // The token is used verbatim as the height; a null width means the token maps to the
            // native resolution, so both keys stay unset.
            val w = DisplayResolution.widthFor(token, panel.width, panel.height)
            if (w == null) {
                Log.i(TAG, "display resolution: native")
            } else {
                out["HADES2_RENDER_W"] = w.toString()
                out["HADES2_RENDER_H"] = token
                Log.i(TAG, "display resolution: ${w}x$token -> HADES2_RENDER_W/H")
            }
        }

        intent.getStringExtra(LauncherContract.extraNameFor("bcn_texture_compatibility"))?.let { token ->
            out["HADES2_BCN_LAYER"] = when (token) {
                "1" -> "1"
                else -> "0"
            }
        }

        intent.getStringExtra(LauncherContract.extraNameFor("async_submit"))?.let { out["HADES2_ASYNC_SUBMIT"] = it }
        intent.getStringExtra(LauncherContract.extraNameFor("present_mode"))?.let { out["HADES2_PRESENT_MODE"] = it }
        intent.getStringExtra(LauncherContract.extraNameFor("asset_quality"))?.let { out["HADES2_ASSET_TIER"] = it }
        intent.getStringExtra(LauncherContract.extraNameFor("cel_shading"))?.let { out["HADES2_GRANNY_DEPTH"] = it }
        // These extras are forwarded verbatim with no validation; only present keys are set.
        intent.getStringExtra("com.rensavio.launcher.GPU_DRIVER")?.let { out["HADES2_VULKAN_DRIVER"] = it }
        intent.getStringExtra("com.rensavio.launcher.GPU_DRIVER_DIR")?.let { out["HADES2_VULKAN_DRIVER_DIR"] = it }
        intent.getStringExtra("com.rensavio.launcher.GPU_DRIVER_LIB")?.let { out["HADES2_VULKAN_DRIVER_LIB"] = it }
        intent.getStringExtra("com.rensavio.launcher.GPU_DRIVER_LABEL")?.let { out["HADES2_VULKAN_DRIVER_LABEL"] = it }
        intent.getStringExtra("com.rensavio.launcher.MODS_ENABLED")?.let { out["HADES2_MODS"] = it }
        // MODS_PREPARE is a boolean extra; false leaves the key unset rather than writing "0".
        if (intent.getBooleanExtra("com.wellenor.hades2.extra.MODS_PREPARE", false)) out["HADES2_MODS_PREPARE"] = "1"

        if (out.isEmpty()) {
            Log.i(TAG, "no launcher env options present -- leaving engine defaults alone")
        } else {
            Log.i(TAG, "launcher env options: $out")
        }
        return out
    }

    /** Poll until the game has been alive long enough and presents frames, then write the marker once. */
    private fun startLaunchConfirmation(activity: Activity) {
        val marker = LauncherContract.launchConfirmedFile(activity)
        // Only the file's existence is checked, so a session after a confirmed launch never starts
        // the poll.
        if (marker.isFile) return // already confirmed
        val started = SystemClock.elapsedRealtime()
        val main = Handler(Looper.getMainLooper())
        val poll = object : Runnable {
            override fun run() {
                val alive = SystemClock.elapsedRealtime() - started
                // A live engine, not just a live process: the native presented-frame counter must be readable.
                if (alive >= LAUNCH_CONFIRM_MS && MainActivity.nativeReadFps() >= 0f) {
                    try {
                        marker.parentFile?.mkdirs()
                        // The contents are just a wall-clock timestamp; the existence of the file
                        // is what counts as confirmation.
                        marker.writeText("${System.currentTimeMillis()}")
                        Log.i(TAG, "launch confirmed after ${alive / 1000}s with frames presented -> $marker")
                        LauncherLog.write("glue", "launch confirmed (${alive / 1000}s)")
                    } catch (t: Throwable) {
                        Log.w(TAG, "could not write the launch confirmation $marker", t)
                    }
                    // Polling stops once the threshold is reached, even when the write failed; a
                    // failed write is retried only on a later launch, because the marker is still
                    // absent then.
                    confirmPoll = null
                } else {
                    main.postDelayed(this, LAUNCH_CONFIRM_POLL_MS)
                }
            }
        }
        confirmHandler = main
        confirmPoll = poll
        // The first check runs one interval after creation; with 1 s polling, confirmation lands
        // up to a second after the 30 s threshold once frames are readable.
        main.postDelayed(poll, LAUNCH_CONFIRM_POLL_MS)
    }

    @JvmStatic
    fun onGameDestroy() {
        // Both repeating runnables re-post themselves and hold the activity or its label, so they
        // must be removed here to stop them running after the activity is gone.
        confirmPoll?.let { confirmHandler?.removeCallbacks(it) }
        confirmPoll = null
        confirmHandler = null
        fpsUpdate?.let { fpsHandler?.removeCallbacks(it) }
        fpsUpdate = null
        fpsHandler = null
        fpsLabel = null
        pump?.stop()
        pump = null
        doubleBack = null
        // Clearing the cache makes the next session resolve remaps again, since a device id may
        // belong to a different controller by then.
        remaps.clear()
    }

    /** Remap resolved once per device id; null when the device needs none. */
    private val remaps = HashMap<Int, ControllerRemap?>()

    private fun remapFor(activity: Activity, deviceId: Int): ControllerRemap? {
        // Ids of zero or below are never looked up or cached; such events pass through unchanged.
        if (deviceId <= 0) return null
        // Uses `in` rather than a null check on the value, because a cached null means "this
        // device needs no remap" and must not trigger another lookup.
        if (deviceId in remaps) return remaps[deviceId]
        val device = InputDevice.getDevice(deviceId)
        // A device that can no longer be found, or whose remap is the identity, is cached as null.
        val remap = device?.let { ControllerRemap.forDevice(activity, it, LauncherLog.enabled) }
            ?.takeIf { !it.isIdentity }
        remaps[deviceId] = remap
        if (remap != null) Log.i(TAG, "controller remap active: ${remap.deviceName} -> ${remap.entryName}")
        return remap
    }

    /** Applies the device's controller remap to a key event; the event is returned unchanged without one. */
    @JvmStatic
    fun remapKey(activity: Activity, event: KeyEvent): KeyEvent =
        remapFor(activity, event.deviceId)?.remapKey(event) ?: event

    @JvmStatic
    fun remapMotion(activity: Activity, event: MotionEvent): MotionEvent =
        remapFor(activity, event.deviceId)?.remapMotion(event) ?: event

    /** See [GamepadKeyPolicy.isFallback]. */
    @JvmStatic
    fun isFallback(event: KeyEvent): Boolean = GamepadKeyPolicy.isFallback(event.flags)

    /** See [GamepadKeyPolicy.isGamepadSource]. */
    @JvmStatic
    fun isGamepadSource(source: Int): Boolean = GamepadKeyPolicy.isGamepadSource(source)

    /** Called from the activity's `onBackPressed` override.
     *  First call arms + toasts; a second call inside the window finishes the activity with RESULT_OK. */
    @JvmStatic
    fun onBackPressed() {
        // Before create or after destroy there is no handler, so BACK is ignored.
        doubleBack?.onBackPressed()
    }

    private fun attachFpsOverlay(activity: Activity) {
        // Converts 8 dp to pixels, for example 16 px at density 2.0.
        val marginPx = (8 * activity.resources.displayMetrics.density).toInt()
        val label = TextView(activity).apply {
            setTextColor(Color.rgb(0, 230, 60))
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            textSize = 12f
            text = "-- FPS"
        }

        val decorView = activity.window.decorView
        // Before the first layout pass the decor view can measure 0, so each side is clamped to at
        // least 1 before computing margins.
        val width = decorView.width.coerceAtLeast(1)
        val height = decorView.height.coerceAtLeast(1)
        val (endMargin, topMargin) = FpsOverlayLayout.margins(width, height, width, height, marginPx)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END,
        ).apply {
            setMargins(0, topMargin, endMargin, 0)
        }
        activity.addContentView(label, params)

        val h = Handler(Looper.getMainLooper())
        val update = object : Runnable {
            override fun run() {
                val fps = MainActivity.nativeReadFps()
                label.text = if (fps >= 0f) {
                    // Locale.US keeps the decimal point a dot whatever the device language.
                    String.format(Locale.US, "%.1f FPS", fps)
                } else {
                    "-- FPS"
                }
                // Re-posts every 500 ms until onGameDestroy removes it.
                h.postDelayed(this, 500)
            }
        }
        fpsLabel = label
        fpsHandler = h
        fpsUpdate = update
        h.post(update)
    }
}
