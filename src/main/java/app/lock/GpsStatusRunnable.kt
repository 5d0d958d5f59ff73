/*
 * Keeps a reply and a GPS flag read earlier, and sends that flag as success when run.
 */
package app.lock

import io.flutter.plugin.common.MethodChannel.Result

/**
 * Answers isGpsOpen, on the main looper, with the flag that onMethodCall read.
 */
class GpsStatusRunnable(private val result: Result, private val gpsOpen: Boolean) : Runnable {

  override fun run() {
    result.success(gpsOpen)
  }
}
