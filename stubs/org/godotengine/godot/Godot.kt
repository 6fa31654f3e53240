// Stand-in for the Godot engine, whose native code runs only on Android devices: it holds the activity that
// plugins see and takes the signals they emit, in place of GDScript. Only the members that are called.
package org.godotengine.godot

import android.app.Activity

class Godot(val activity: Activity?) {
    val signals = mutableListOf<Pair<String, List<Any?>>>()

    fun emitSignal(signalName: String, signalArgs: Array<out Any?>) {
        signals.add(signalName to signalArgs.toList())
    }
}
