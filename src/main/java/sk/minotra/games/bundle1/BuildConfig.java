package sk.minotra.games.bundle1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "sk.minotra.games.bundle1.sk.inlogic.games.cargames3in1";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "cargames3in1";
  public final static int VERSION_CODE = 1;
  public final static String VERSION_NAME = "3in1 Car Games";
}
