package com.pelriza;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.nextdocvisit.poc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "practice_2";
    public static final int VERSION_CODE = 300009;
    public static final String VERSION_NAME = "7.0.0";
    public static final String API_URL = "https://api.clinic-portal.example";
    public static final String APP_URL = "https://portal.clinic-portal.example/";
    public static final long PRACTICE_ID = 2L;
}
