package com.pritarel.shared;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.pritarel.shared";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "cloud";
    public static final boolean DEBUG = false;

    public static final String BASE_URL = "https://store-api.example";
    public static final String BUILD_ENV = "cloud";
    public static final boolean ALLOW_DEV_CODE = false;
}
