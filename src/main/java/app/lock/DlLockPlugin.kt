/*
 * Answers one method, "isGpsOpen", on the "dl_lock_plugin" channel; any other method gets
 * notImplemented. It reads whether the GPS location provider is enabled and posts a
 * GpsStatusRunnable carrying that flag and the pending result to a main-looper Handler. It can be
 * set up through the old registrar (registerWith) or the embedding (onAttachedToEngine). Either
 * way, context and uiHandler must be set before the first call arrives.
 */
package app.lock

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class DlLockPlugin: FlutterPlugin, MethodCallHandler {

  private lateinit var channel : MethodChannel
  lateinit var context : Context
  /**
   * Bound to the main looper, so work posted from onMethodCall runs on the UI thread.
   */
  private lateinit var uiHandler: Handler

  /**
   * Registration through the old plugin registrar.
   */
  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      Log.i("TTT", "registerWith")
      val channel = MethodChannel(registrar.messenger(), "dl_lock_plugin")
      val instance = DlLockPlugin()
      instance.context = registrar.context()
      channel.setMethodCallHandler(instance)
      // context and uiHandler are lateinit, so a call reaching onMethodCall before both are set
      // throws UninitializedPropertyAccessException.
      instance.uiHandler = Handler(Looper.getMainLooper())
    }
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.i("TTT", "onAttachedToEngine")
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dl_lock_plugin")
    context = flutterPluginBinding.applicationContext
    uiHandler = Handler(Looper.getMainLooper())
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    Log.i("TTT", "onMethodCall")
    Log.i("TTT", "onMethodCall" + call.method)
    if (call.method == "isGpsOpen") {
      Log.i("TTT", "isGpsOpen")
      // isProviderEnabled only reports whether the GPS provider setting is switched on, not
      // whether a position fix is available.
      val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val gpsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
      uiHandler.post(GpsStatusRunnable(result, gpsOpen))
    }else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // With the handler cleared, later calls on this channel get no answer from this plugin.
    channel.setMethodCallHandler(null)
  }

}
