package com.ralrerio.simul;

/**
 * Simul Translate build configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralrerio.simul";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.2";
    public static final int VERSION_CODE = 3;

    public static final boolean BETA_UNLOCKED = true;
}
