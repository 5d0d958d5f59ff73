// Stand-in for the Flutter engine's embedding: channels and the old registrar, routed for real.
package io.flutter.plugin.common

import android.app.Activity
import io.flutter.plugin.platform.PlatformViewRegistry

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  // The Dart side: gets what plugins invoke.
  var host: (String, MethodCall) -> Unit = { _, _ -> }

  /**
   * Calls the handler directly and returns its replies so far, and posted replies are added to the
   * same list later; Flutter's messenger passes encoded bytes and replies asynchronously.
   */
  fun send(channel: String, method: String, arguments: Any? = null) = ArrayList<String>().also { r ->
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { r.add("success $result") }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { r.add("error $errorCode") }
      override fun notImplemented() { r.add("notImplemented") }
    }) ?: r.add("notImplemented")
  }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) { if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler }

  /**
   * Hands the call straight to host with no reply, while Flutter encodes it and sends it to Dart
   * asynchronously.
   */
  fun invokeMethod(method: String, arguments: Any?) = messenger.host(name, MethodCall(method, arguments))
}

interface PluginRegistry {
  interface RequestPermissionsResultListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
  }

  class Registrar(private val activity: Activity, private val messenger: BinaryMessenger) {
    private val listeners = ArrayList<RequestPermissionsResultListener>()
    private val views = PlatformViewRegistry(activity)
    fun messenger() = messenger
    fun context() = activity.applicationContext
    fun activity() = activity
    fun platformViewRegistry() = views
    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = listeners.add(listener)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
      listeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
  }
}
