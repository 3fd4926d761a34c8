/*
 * Constant build metadata; TrackingManager logs the version name and code when its class loads.
 */
package com.galsario.remote.tracking;

public final class TrackingBuildConfig {
  public static final String APPLICATION_ID = "com.galsario.remote.tracking";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "21.6";
  public static final String VERSION_CODE = "21060";
}
