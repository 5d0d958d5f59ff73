/*
 * Nothing stops repeats, so every decoded result goes to Dart as onCaptured, with only its text.
 */
package qr.capture

import com.journeyapps.barcodescanner.BarcodeResult

/**
 * Sends each captured code's text to the Dart side.
 */
class BarcodeCallback(private val view: QrCaptureView) : com.journeyapps.barcodescanner.BarcodeCallback {

    override fun barcodeResult(result: BarcodeResult) {
        view.methodChannel.invokeMethod("onCaptured", result.text)
    }
}
