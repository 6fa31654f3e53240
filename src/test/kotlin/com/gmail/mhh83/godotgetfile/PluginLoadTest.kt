/*
 * Gets GodotGetFile by name from GodotPluginRegistry instead of constructing it, and checks that
 * this instance reports its name and can emit an error when a cancelled picker result arrives.
 */
package com.gmail.mhh83.godotgetfile

import android.app.Activity
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginLoadTest {
    @Test
    fun registryLoadsPluginFromManifestAndItsSignalsRegister() {
        val godot = Godot(Robolectric.buildActivity(Activity::class.java).setup().get())
        val plugin = GodotPluginRegistry.initializePluginRegistry(godot, emptySet()).getPlugin("GodotGetFile") as GodotGetFile
        assertEquals("GodotGetFile", plugin.getPluginName())
        // Registration must precede openFileDialog, because emitSignal rejects any signal that was
        // not registered.
        plugin.onRegisterPluginWithGodotNative()
        plugin.openFileDialog()
        plugin.onMainActivityResult(103, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("error"), godot.signals.map { it.first })
    }
}
