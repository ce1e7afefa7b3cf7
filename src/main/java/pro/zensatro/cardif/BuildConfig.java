package pro.zensatro.cardif;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pro.zensatro.cardif";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0";
  public static final String HOST = "https://org.example/";
  public static final int BRENDING_ID = 135;
  public static final int BRENDING_ORG_ID = 0;
}
