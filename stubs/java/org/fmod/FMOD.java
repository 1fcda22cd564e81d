// Stand-in for FMOD's Java part (org.fmod.FMOD), which only binds the Android context for the
// native FMOD libraries. No audio is played here.
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    private static Context gContext;

    public static void init(Context context) {
        gContext = context;
        Log.i("fmod", "init");
    }

    public static void close() {
        gContext = null;
        Log.i("fmod", "close");
    }
}
