package org.godotengine.godot;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Godot engine's host activity; the engine is native Android code that cannot load here. */
public class GodotActivity extends Activity {
    private Godot godot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            godot = new Godot(this);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the Godot plugins", e);
        }
    }

    public Godot getGodot() {
        return godot;
    }
}
