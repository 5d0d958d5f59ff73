/*
 * Ties the barcode view's camera to the activity's pause and resume, and ignores every other
 * lifecycle event.
 */
package qr.capture

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The camera follows the activity that shows the view.
 */
class ActivityLifecycleCallbacks(private val view: QrCaptureView) : Application.ActivityLifecycleCallbacks {

    override fun onActivityPaused(activity: Activity) {
        // Events from other activities fail the context check, and once barcodeView is null, as
        // after dispose, nothing happens.
        view.barcodeView?.takeIf { it.context == activity }?.pause()
    }

    override fun onActivityResumed(activity: Activity) {
        view.barcodeView?.takeIf { it.context == activity }?.resume()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
