package com.wellenor.hades2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rensavio.hades2";

    public static final String VERSION_NAME = "1.4";

    public static final int VERSION_CODE = 1;

    public static final String BUILD_TYPE = "release";

    public static final String BUILD_ID = "bc62cc1";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
