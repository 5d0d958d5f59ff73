/*
 * Clears the pending permission, resumes the camera and answers true if a call is waiting; result
 * may be null.
 */
package qr.capture

import io.flutter.plugin.common.MethodChannel

/**
 * Runs once the camera permission is granted.
 */
class CameraPermissionRunnable(private val view: QrCaptureView, val result: MethodChannel.Result?) : Runnable {

    override fun run() {
        view.pendingPermission = null
        view.barcodeView?.resume()
        result?.success(true)
    }
}
