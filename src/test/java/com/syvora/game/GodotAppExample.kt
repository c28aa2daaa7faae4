/*
 * Drives the plugin the way a game script would, from a GodotApp built by Robolectric: it prints
 * every signal the plugin emits, requests a token, then opens a dialog. After each call it drains
 * the main looper, so that call's results print before the next step.
 */
package com.syvora.game

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xy.godot.plugin.playintegrity.BuildConfig
import xy.godot.plugin.playintegrity.PlayIntegrityPlugin

/** Starts GodotApp and plays the script side of the game; README.md tells how to run it. */
@RunWith(RobolectricTestRunner::class)
class GodotAppExample {
    @Test
    fun run() {
        val godot = Robolectric.buildActivity(GodotApp::class.java).setup().get().godot
        val plugin = godot.getPlugin(BuildConfig.GODOT_PLUGIN_NAME) as PlayIntegrityPlugin
        plugin.pluginSignals.forEach { signal ->
            plugin.connect(signal.name) { args -> println("${signal.name}${args.contentToString()}") }
        }
        println("version code: ${plugin.getVersionCode()}")
        // System properties set the inputs. Without them the nonce is "nonce", the project number
        // 0 and the dialog type 1. A property value that is not a number throws
        // NumberFormatException here.
        plugin.requestIntegrityToken(System.getProperty("nonce", "nonce"), System.getProperty("cloudProjectNumber", "0").toLong())
        shadowOf(Looper.getMainLooper()).idle()
        plugin.showIntegrityDialog(System.getProperty("dialogTypeCode", "1").toInt())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
