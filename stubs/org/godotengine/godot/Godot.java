package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Godot engine, which is native Android code that cannot load here: it holds the
 * host activity and the plugins that the app's manifest names.
 */
public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new HashMap<>();

    Godot(Activity activity) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
        this.activity = activity;
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : metaData.keySet()) {
            if (key.startsWith(PLUGIN_PREFIX)) {
                GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                        .getConstructor(Godot.class).newInstance(this);
                plugins.put(plugin.getPluginName(), plugin);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** The script side's look-up of a loaded plugin by its name. */
    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }
}
