package com.gmail.mhh83.godotgetfile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the engine's part for one pick: loads the plugin from the manifest, calls openFileDialog, answers the
 * picker with a file URI for -Dpick and prints the signals. Run: mvn test -Dtest=ExampleHost -Dpick=/path
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun pickFile() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val godot = Godot(activity)
        val registry = GodotPluginRegistry.initializePluginRegistry(godot, emptySet())
        registry.allPlugins.forEach { it.onRegisterPluginWithGodotNative() }
        (registry.getPlugin("GodotGetFile") as GodotGetFile).openFileDialog()
        val request = shadowOf(activity).nextStartedActivityForResult
        val picked = Intent().setData(Uri.fromFile(File(System.getProperty("pick", "/sdcard/Download/example.pdf"))))
        registry.allPlugins.forEach { it.onMainActivityResult(request.requestCode, Activity.RESULT_OK, picked) }
        godot.signals.forEach { (name, args) -> println("signal $name ${args.joinToString()}") }
    }
}
