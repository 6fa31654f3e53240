// Stand-in for Godot's GodotPlugin, whose registration and signals go to native engine code: signals are
// checked as the engine does and handed to the Godot stand-in. Only the members that are called.
package org.godotengine.godot.plugin

import android.app.Activity
import android.content.Intent
import org.godotengine.godot.Godot

abstract class GodotPlugin(private val godot: Godot) {
    private val registeredSignals = mutableMapOf<String, SignalInfo>()

    protected fun getActivity(): Activity? = godot.activity

    abstract fun getPluginName(): String

    open fun getPluginSignals(): Set<SignalInfo> = emptySet()

    open fun onMainActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onMainRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    fun onRegisterPluginWithGodotNative() {
        getPluginSignals().forEach { registeredSignals[it.name] = it }
    }

    protected fun emitSignal(signalName: String, vararg signalArgs: Any?) {
        val signalInfo = requireNotNull(registeredSignals[signalName]) { "Signal $signalName is not registered for this plugin." }
        val types = signalInfo.paramTypes
        require(types.size == signalArgs.size) { "Invalid arguments count. Should be ${types.size} but is ${signalArgs.size}" }
        types.forEachIndexed { i, type -> require(type.isInstance(signalArgs[i])) { "Invalid type for argument #$i." } }
        godot.emitSignal(signalName, signalArgs)
    }
}
