package im.arena.analytics;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "im.arena.analytics";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "im.arena.analytics";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.14.0";
  public static final String LIBRARY_PLATFORM = "android-sdk";
}
