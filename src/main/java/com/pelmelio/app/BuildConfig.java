package com.pelmelio.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.pelmelio.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 416758;
    public static final String VERSION_NAME = "0.1.416758";
}
