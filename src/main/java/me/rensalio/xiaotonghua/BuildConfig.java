package me.rensalio.xiaotonghua;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.rensalio.xiaotonghua.parent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "parent";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.0.15";
  public static final String PAIRING_BASE_URL = "https://xiaotonghua-api.example";
  public static final boolean IS_PARENT = true;
  public static final boolean IS_TABLET = false;
  public static final boolean IS_WATCH = false;
}
