package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the Godot engine's plugin base, which is native Android code that cannot load here:
 * it checks each emitted signal as the engine does and hands it to the script side's connections.
 */
public abstract class GodotPlugin {
    private final Godot godot;
    private final Map<String, List<Consumer<Object[]>>> connections = new HashMap<>();

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public abstract Set<SignalInfo> getPluginSignals();

    /** The script side's connection to one of this plugin's signals. */
    public void connect(String signal, Consumer<Object[]> callback) {
        connections.computeIfAbsent(signal, name -> new ArrayList<>()).add(callback);
    }

    protected void emitSignal(String signal, Object... args) {
        // This stub always throws on an undeclared signal or wrong arguments. Godot instead logs
        // these as warnings and rethrows them only in debug builds.
        SignalInfo info = getPluginSignals().stream().filter(s -> s.name.equals(signal)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Signal not declared: " + signal));
        if (args.length != info.paramTypes.length) {
            throw new IllegalArgumentException("Wrong argument count for signal " + signal);
        }
        for (int i = 0; i < args.length; i++) {
            if (!info.paramTypes[i].isInstance(args[i])) {
                throw new IllegalArgumentException("Wrong type of argument " + i + " for signal " + signal);
            }
        }
        connections.getOrDefault(signal, List.of()).forEach(callback -> callback.accept(args));
    }
}
