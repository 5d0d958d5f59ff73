/*
 * Registers a factory that builds a new QrCaptureView for each platform view of this type that is
 * created.
 */
package qr.capture

import android.content.Context
import io.flutter.plugin.common.PluginRegistry.Registrar
import io.flutter.plugin.platform.PlatformViewFactory

class QrCapturePlugin {

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            registrar.platformViewRegistry().registerViewFactory("plugins/qr_capture/view", object : PlatformViewFactory() {
                // args is ignored; the tests reach view 7 on channel method_7.
                override fun create(context: Context, viewId: Int, args: Any?) = QrCaptureView(registrar, viewId)
            })
        }
    }
}
