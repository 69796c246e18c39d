package com.evnonex.driversed;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evnonex.driversed";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "2.2";
}
