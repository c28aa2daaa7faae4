package org.godotengine.godot.plugin;

/** Stand-in for the Godot engine's signal description; the engine is native Android code that cannot load here. */
public final class SignalInfo {
    final String name;
    final Class<?>[] paramTypes;

    /**
     * This stub accepts a null or empty name, unlike Godot, which throws IllegalArgumentException
     * for one.
     */
    public SignalInfo(String name, Class<?>... paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public String getName() {
        return name;
    }
}
