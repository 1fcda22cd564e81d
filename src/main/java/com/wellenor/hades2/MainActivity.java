/*
 * Runs the game inside SDL's Activity and feeds the native side its configuration before the game
 * starts. onCreate works in a fixed order: window mode, SDL's own setup, launcher glue and
 * logging, frame time and refresh rate, environment variables, touch gamepad, FMOD, asset
 * installation, paths, and finally the secondary display poll. Key and motion events are remapped
 * by GameGlue before SDL sees them, and resume, pause and stop report foreground or background
 * state to native code. The secondaryDisplay field is shared between the poll runnable and the
 * lifecycle methods; all of them run on the main thread, so no locking is used.
 */
package com.wellenor.hades2;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.wellenor.hades2.dualscreen.SecondaryDisplayController;
import com.wellenor.hades2.dualscreen.SecondaryViewport;
import com.rensavio.launcher.touch.TouchGamepadOverlay;
import com.rensavio.launcher.touch.TouchGamepadSettings;
import com.rensavio.launcher.touch.TouchGamepadSink;

import java.io.File;
import java.util.Map;

import org.fmod.FMOD;
import org.libsdl.app.SDLActivity;

/** The game's Activity. Installs the conf templates and shader cache, hands
 *  paths and launcher settings to the native side, attaches the touch gamepad
 *  and the secondary display, and terminates its dedicated :game process once
 *  it finishes. */
public class MainActivity extends SDLActivity {

    private static final String TAG = "hades2/MainActivity";

    /** Game data directory name under the external files dir. */
    private static final String GAME_SUBDIR = "hades2";

    /**
     * Static, so the overlay's button and axis events go straight to the native virtual pad
     * without holding a reference to any Activity instance.
     */
    private static final TouchGamepadSink PAD_SINK =
        new TouchGamepadSink() {
            @Override public void button(int code, boolean pressed) {
                nativeVPadButton(code, pressed);
            }
            @Override public void axis(int code, int value) {
                nativeVPadAxis(code, value);
            }
        };

    /**
     * SDLActivity loads these in array order, so the FMOD libraries are present before main is
     * loaded.
     */
    @Override
    protected String[] getLibraries() {
        // FMOD libraries are loaded before SDL2 and main.
        return new String[] { "fmod", "fmodstudio", "SDL2", "main" };
    }

    // Polls the native dual-screen mode: every 100 ms while enabled (> 0),
    // every 500 ms while negative, and stops once the mode is 0.
    private SecondaryDisplayController secondaryDisplay;
    /**
     * Bound to the main looper, so the poll runs on the same thread as the lifecycle methods that
     * touch secondaryDisplay.
     */
    private final Handler secondaryHandler = new Handler(Looper.getMainLooper());
    private final Runnable secondaryPoll = new Runnable() {
        @Override
        public void run() {
            // After onDestroy clears the field, a run that was still queued does nothing and does
            // not repost itself.
            if (secondaryDisplay == null) return;
            int mode = MainActivity.nativeDualScreenMode();
            secondaryDisplay.setEnabled(mode > 0);
            // Example: mode -1 disables the display and checks again in 500 ms; mode 2 enables it
            // and checks again in 100 ms; mode 0 disables it and ends polling, which only
            // prepareSecondaryDisplay starts again.
            if (mode != 0)
                secondaryHandler.postDelayed(this, mode > 0 ? 100 : 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyImmersiveMode();
        super.onCreate(savedInstanceState);
        // SDLActivity.onCreate builds the window content, so the fullscreen flags are applied
        // again once it has run.
        applyImmersiveMode();

        GameGlue.onGameCreate(this);
        // After the glue has applied the DEBUG_LOG extra, so the file log has the line.
        GameLog.start(this);
        int frameUs = GameGlue.frameUsFromIntent(this);
        // The frame time must be handled after super.onCreate, because requestGameRefreshRate
        // returns early while SDL's surface is still null.
        nativeSetFrameUs(frameUs);
        requestGameRefreshRate(frameUs);
        // Device render defaults apply only when no display resolution was chosen.
        if (!GameGlue.hasDisplayResolutionChoice(this)) {
            for (Map.Entry<String, String> e
                    : GameGlue.deviceRenderEnv(Build.MODEL).entrySet())
                nativeSetEnv(e.getKey(), e.getValue());
        }
        // Launcher variables are sent after the device defaults, so a key present in both is sent
        // last with the launcher's value.
        for (Map.Entry<String, String> e
                : GameGlue.launcherEnvFromIntent(this).entrySet())
            nativeSetEnv(e.getKey(), e.getValue());

        final TouchGamepadSettings.Settings touchGamepadSettings =
            TouchGamepadSettings.resolve(this, getIntent());
        // The native pad is enabled or disabled before the overlay attaches, so the first events
        // from PAD_SINK arrive in the chosen state.
        nativeVPadEnable(touchGamepadSettings.getEnabled());
        TouchGamepadOverlay.attach(this, touchGamepadSettings, PAD_SINK);

        try {
            // Throwable is caught so a failing FMOD class or native load only disables audio and
            // onCreate continues.
            FMOD.init(this);
            Log.i(TAG, "org.fmod.FMOD.init() OK");
        } catch (Throwable t) {
            Log.e(TAG, "org.fmod.FMOD.init() failed -- audio will not work", t);
        }

        // The path is computed whether or not the install succeeds, and is still passed to
        // nativeSetPaths below.
        final File confDir = new File(getFilesDir(), "conf");
        try {
            AssetInstaller.installConfs(this, confDir);
        } catch (Exception e) {
            Log.e(TAG, "conf template install failed", e);
        }

        // Shader cache install errors are non-fatal; the path stays null.
        String shaderDbPath = null;
        try {
            File db = AssetInstaller.installShaderDb(this);
            shaderDbPath = db != null ? db.getAbsolutePath() : null;
        } catch (Exception e) {
            Log.w(TAG, "shaders.db install failed (the Vulkan facade will have "
                + "no precompiled shaders)", e);
        }

        // Game data lives in <external files dir>/hades2.
        File extFiles = getExternalFilesDir(null);
        if (extFiles != null) {
            File dataRoot = new File(extFiles, GAME_SUBDIR);
            // A failed mkdirs is only logged; the external files path is still handed to native
            // code.
            if (!dataRoot.isDirectory() && !dataRoot.mkdirs())
                Log.w(TAG, "could not create " + dataRoot);
            Log.i(TAG, "game data dir: " + dataRoot
                + " (Content present: "
                + new File(dataRoot, "Content").isDirectory() + ")");
        } else {
            Log.e(TAG, "getExternalFilesDir(null) == null -- external storage unavailable");
        }

        // conf dir, native lib dir, external files dir and shader db path;
        // the last two may be null.
        nativeSetPaths(confDir.getAbsolutePath(),
            getApplicationInfo().nativeLibraryDir,
            extFiles != null ? extFiles.getAbsolutePath() : null,
            shaderDbPath);

        // Runs last, after every native path and variable has been set, and posts the first mode
        // poll.
        prepareSecondaryDisplay();
    }

    /**
     * Requests the game's refresh rate (1e6 / frameUs). Without a frame time,
     * the highest supported display mode not above the system peak refresh
     * rate is used. The rate is snapped to a supported mode within 1 Hz, set
     * as the window's preferred refresh rate and voted on the game surface,
     * re-applied on every surface create/change callback.
     */
    private void requestGameRefreshRate(int frameUs) {
        if (mSurface == null)
            return;
        // Example: frameUs 16667 gives about 59.998 fps; with supported modes 60 and 120 Hz the
        // closest is 60, within 1 Hz, so 60 is requested.
        float maxFps = frameUs > 0 ? 1_000_000f / frameUs : 0f;
        if (maxFps <= 0f) {
            float peak = 0f;
            try {
                peak = Settings.System.getFloat(getContentResolver(),
                        "peak_refresh_rate", 0f);
            } catch (Throwable ignored) {
            }
            for (Display.Mode mode : getDisplay().getSupportedModes()) {
                float refresh = mode.getRefreshRate();
                // The 0.5 Hz margin keeps modes that report slightly above the peak setting; with
                // peak 90 and modes 60, 90 and 120, 120 is skipped and maxFps becomes 90.
                if (peak > 0f && refresh > peak + 0.5f)
                    continue;
                if (refresh > maxFps)
                    maxFps = refresh;
            }
        }
        // Reached when no frame time was given and no mode passed the peak filter.
        if (maxFps <= 0f)
            return;
        // Snap to the closest supported mode's rate when it is within 1 Hz.
        float target = maxFps;
        float best = Float.MAX_VALUE;
        for (Display.Mode mode : getDisplay().getSupportedModes()) {
            float d = Math.abs(mode.getRefreshRate() - maxFps);
            if (d < best) {
                best = d;
                target = mode.getRefreshRate();
            }
        }
        // A rate with no nearby mode is requested unchanged: frameUs 25000 gives 40 fps, whose
        // closest mode of 60 is 20 Hz off, so 40 is used.
        final float fps = best < 1f ? target : maxFps;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredRefreshRate = fps;
        getWindow().setAttributes(lp);
        // Apply the vote now and again in every surface create/change callback.
        SurfaceHolder.Callback vote = new SurfaceHolder.Callback() {
            private void apply(SurfaceHolder holder) {
                Surface s = holder.getSurface();
                if (s == null || !s.isValid())
                    return;
                try {
                    // API 31 adds the overload with a change strategy; CHANGE_FRAME_RATE_ALWAYS
                    // asks for the rate even when switching causes a visible mode change.
                    if (Build.VERSION.SDK_INT >= 31)
                        s.setFrameRate(fps,
                                Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE,
                                Surface.CHANGE_FRAME_RATE_ALWAYS);
                    else
                        s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                    Log.i(TAG, "requested Android surface refresh rate: "
                            + fps + " Hz");
                } catch (Throwable t) {
                    Log.w(TAG, "could not request Android surface refresh rate "
                            + fps + " Hz", t);
                }
            }

            @Override public void surfaceCreated(SurfaceHolder holder) { apply(holder); }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                apply(holder);
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        };
        // The callback is registered and also called at once, because the surface may already
        // exist and would then get no surfaceCreated call; apply skips an invalid surface.
        mSurface.getHolder().addCallback(vote);
        vote.surfaceCreated(mSurface.getHolder());
    }

    /**
     * When the Activity is finishing for real (not a configuration change),
     * the dedicated process is killed after teardown; a watchdog kills it
     * after 3 s if SDL shutdown hangs.
     */
    @Override
    protected void onDestroy() {
        // A configuration change recreates the Activity, so only a real finish ends the process.
        boolean terminateProcess = isFinishing() && !isChangingConfigurations();
        if (terminateProcess) {
            // Started before teardown so that a hang in any later step, including super.onDestroy,
            // still ends the process after 3 s; it is never cancelled, so on a normal exit the
            // killProcess call below comes first.
            Thread shutdownWatchdog = new Thread(() -> {
                try {
                    Thread.sleep(3_000);
                } catch (InterruptedException ignored) {
                }
                Log.w(TAG, "SDL shutdown watchdog expired -- terminating :game process");
                android.os.Process.killProcess(android.os.Process.myPid());
            }, "hades2-exit-watchdog");
            shutdownWatchdog.start();
        }
        // The poll is removed before the controller is closed and cleared, so no queued run uses a
        // closed controller.
        secondaryHandler.removeCallbacks(secondaryPoll);
        if (secondaryDisplay != null) {
            secondaryDisplay.close();
            secondaryDisplay = null;
        }
        TouchGamepadOverlay.detach();
        GameGlue.onGameDestroy();
        try {
            FMOD.close();
        } catch (Throwable t) {
            Log.w(TAG, "org.fmod.FMOD.close() failed", t);
        }
        GameLog.stop();
        super.onDestroy();
        if (terminateProcess) {
            Log.i(TAG, "game Activity destroyed -- terminating dedicated :game process");
            // Called only after super.onDestroy, so SDL's teardown has finished first.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events GameGlue marks as fallback are swallowed and reach neither SDL nor the system.
        if (GameGlue.isFallback(event))
            return true;
        // Back is always consumed; it is handed to GameGlue on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP)
                GameGlue.onBackPressed();
            return true;
        }
        KeyEvent mapped = GameGlue.remapKey(this, event);
        boolean consumed = super.dispatchKeyEvent(mapped);
        // Events from gamepad sources are reported as consumed even when SDL ignores them, so the
        // system does not act on them.
        return consumed || GameGlue.isGamepadSource(event.getSource());
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        MotionEvent mapped = GameGlue.remapMotion(this, event);
        try {
            return super.dispatchGenericMotionEvent(mapped);
        } finally {
            // Only a copy made by remapMotion is recycled; the caller's original event is left
            // untouched, and finally runs after SDL returns.
            if (mapped != event)
                mapped.recycle();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            applyImmersiveMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();      // re-apply immersive mode
        if (secondaryDisplay != null)
            secondaryDisplay.setHostActive(true);
        // Reported after super.onResume, and reported as background in onPause before
        // super.onPause, so the native side is told first when leaving the foreground.
        publishHostBackground(false);
    }

    @Override
    protected void onPause() {
        publishHostBackground(true);
        // Release any touch controls still held.
        TouchGamepadOverlay.releaseControls();
        if (secondaryDisplay != null)
            secondaryDisplay.setHostActive(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Repeats the background report from onPause; sending true twice is the expected path.
        publishHostBackground(true);
        super.onStop();
    }

    private static void publishHostBackground(boolean background) {
        try {
            nativeHostBackground(background);
        } catch (UnsatisfiedLinkError missingLibrary) {
            // libmain may not be loaded yet.
            Log.w(TAG, "host lifecycle not published (libmain not loaded)",
                    missingLibrary);
        }
    }

    @Override
    protected boolean isFullscreenRequired() {
        return true;
    }

    private void applyImmersiveMode() {
        // Both the legacy window and UI-visibility flags and the insets controller are set,
        // covering old and new ways of hiding the system bars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), decorView);
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // SDLActivity field, set so SDL treats the window as already fullscreen.
        mFullscreenModeActive = true;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Short-edge cutout mode lets the game draw into a display cutout along the short screen
        // edges.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
    }

    private static native void nativeSetFrameUs(int us);

    static native void nativeSetEnv(String key, String value);

    /**
     * extFilesDir and shaderDbPath may arrive as null when external storage or the shader cache is
     * missing.
     */
    private static native void nativeSetPaths(
            String confDir, String libDir, String extFilesDir,
            String shaderDbPath);

    private static native void nativeHostBackground(boolean background);

    /** Creates the secondary display controller, forwarding its surface,
     *  activity and touch events to the native side, and starts the mode poll. */
    private void prepareSecondaryDisplay() {
        // The backend unpacks each SecondaryViewport into plain values for JNI and passes the
        // controller's generation unchanged into every native call.
        secondaryDisplay = new SecondaryDisplayController(this, new SecondaryDisplayController.Backend() {
            @Override public void surfaceAvailable(long generation, Surface surface, SecondaryViewport v) {
                nativeDualScreenSurface(generation, surface, v.surfaceWidth, v.surfaceHeight, v.contentWidth, v.contentHeight, v.left, v.top, v.scale);
            }
            @Override public void surfaceChanged(long generation, SecondaryViewport v) {
                nativeDualScreenChanged(generation, v.surfaceWidth, v.surfaceHeight, v.contentWidth, v.contentHeight, v.left, v.top, v.scale);
            }
            @Override public void surfaceDestroyed(long generation) { nativeDualScreenDestroyed(generation); }
            @Override public void activeChanged(long generation, boolean active) { nativeDualScreenActive(generation, active); }
            @Override public void touch(long generation, int action, int pointerId, float x, float y, long timeMillis) { nativeDualScreenTouch(generation, action, pointerId, x, y, timeMillis); }
        });
        // Posted instead of run directly, so the first mode query happens on a later pass of the
        // main loop.
        secondaryHandler.post(secondaryPoll);
    }

    static native float nativeReadFps();

    static native boolean nativeVPadAttached();

    static native void nativeVPadEnable(boolean enabled);

    static native void nativeVPadButton(int code, boolean pressed);

    static native void nativeVPadAxis(int code, int value);

    private static native void nativeDualScreenActive(long generation, boolean active);
    private static native void nativeDualScreenChanged(long generation, int surfaceWidth, int surfaceHeight, int contentWidth, int contentHeight, float left, float top, float scale);
    private static native void nativeDualScreenDestroyed(long generation);
    /** The native dual-screen mode: > 0 enables the secondary display,
     *  0 stops the poll. */
    private static native int nativeDualScreenMode();
    private static native void nativeDualScreenSurface(
        long generation, Surface surface, int surfaceWidth, int surfaceHeight,
        int contentWidth, int contentHeight, float left, float top, float scale
    );
    private static native void nativeDualScreenTouch(
        long generation, int action, int pointerId, float x, float y, long timeMillis
    );
}
