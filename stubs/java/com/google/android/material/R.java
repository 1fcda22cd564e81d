// Stand-in for Material Components' R: the one theme attribute the launcher names, mapped to a framework style.
package com.google.android.material;

public final class R {
    public static final class attr {
        public static final int materialIconButtonStyle = android.R.attr.borderlessButtonStyle;
    }
}
