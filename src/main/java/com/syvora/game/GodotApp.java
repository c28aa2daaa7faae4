package com.syvora.game;

import android.os.Bundle;

import np.dcc.protect.EntryPoint;

import org.godotengine.godot.GodotActivity;

/**
 * Activity for the Godot Engine game.
 */
public class GodotApp extends GodotActivity {
    
    static {
        // Sets up the native code that implements onCreate
        EntryPoint.stub(0);
    }
    
    /**
     * Has no Java body; a native method with no registered implementation throws
     * UnsatisfiedLinkError when called.
     */
    @Override
    public native void onCreate(Bundle savedInstanceState);
}
