// Stand-in for SDL's Java part (org.libsdl.app.SDLActivity): loads the libraries that
// getLibraries() names, shows a SurfaceView as the game's surface and keeps the fields a
// subclass reads. The libraries that are not built here (FMOD, SDL2) are logged and skipped;
// libmain is the engine stand-in in stubs/engine.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SurfaceView mSurface;
    protected static boolean mFullscreenModeActive;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected boolean isFullscreenRequired() {
        return false;
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
                Log.i(TAG, "loaded lib" + lib);
            } catch (UnsatisfiedLinkError missing) {
                Log.w(TAG, "lib" + lib + " is not available: " + missing.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }

    /** Robolectric's Activity context carries no display of its own: the window's display stands in. */
    @Override
    public Display getDisplay() {
        try {
            return super.getDisplay();
        } catch (UnsupportedOperationException noDisplay) {
            return getWindowManager().getDefaultDisplay();
        }
    }

    @Override
    protected void onDestroy() {
        mSurface = null;
        super.onDestroy();
    }
}
