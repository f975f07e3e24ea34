package com.zaltator.wristbandsz3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.oblarel.ominihr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Omini";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "1.2.0";
}
