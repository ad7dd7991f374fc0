package jp.velretra.sd_navi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.velretra.sd_navi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20220512;
  public static final String VERSION_NAME = "1.0.20220512";
}
