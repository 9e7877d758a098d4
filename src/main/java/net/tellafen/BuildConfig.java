package net.tellafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.tellafen";
  public static final String BUILD_TYPE = "formal";
  public static final String FLAVOR = "baidu";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "";
}
