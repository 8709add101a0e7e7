package cn.melvotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "cn.melvotro.app";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "41343639373533";
  public static final int VERSION_CODE = 260326;
  public static final String VERSION_NAME = "2.6.1";
  public static final String[] UTSHooksClassArray = new String[]{"uts.sdk.modules.XFFfmpegPlusUTS.AppHookProxy"};
}
