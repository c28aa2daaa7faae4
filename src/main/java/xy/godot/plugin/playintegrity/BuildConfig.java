package xy.godot.plugin.playintegrity;

/**
 * Automatic generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "xy.godot.plugin.playintegrity";
  public static final String BUILD_TYPE = "release";
  public static final String GODOT_PLUGIN_NAME = "GodotPlayIntegrity";
}
