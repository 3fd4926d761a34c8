package com.galsario.xdisplay;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galsario.xdisplay.wired.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR_NAME = "armGoogleFree";
    public static final String ABI = "arm";
    public static final String STORE = "google";
    public static final String PRODUCT = "free";
    public static final int VERSION_CODE = 10100030;
    public static final String VERSION_NAME = "1.1.0.3";
    public static final int FLAVOR_CODE = 2;
    public static final boolean ENABLED = true;
	public static final int MIN_LEVEL = 0;
	public static final String SERVER_URL = "https://datacenter.example";
}
