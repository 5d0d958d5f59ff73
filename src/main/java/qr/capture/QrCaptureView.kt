/*
 * Shows a continuously decoding barcode camera preview as a Flutter platform view and controls it
 * through a method channel of its own. Construction registers a permission listener, binds the
 * channel, asks for camera permission, builds and resumes the BarcodeView, and registers activity
 * lifecycle callbacks. Permission handling hinges on pendingPermission. That runnable runs at once
 * when access is already granted, or later from PermissionResultListener. On denial, the waiting
 * result receives false and the runnable is cleared.
 */
package qr.capture

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import com.journeyapps.barcodescanner.BarcodeView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.platform.PlatformView

@SuppressLint("NewApi")
class QrCaptureView internal constructor(private val registrar: PluginRegistry.Registrar, id: Int) : PlatformView,
        MethodCallHandler {

    companion object {
        /**
         * Lets PermissionResultListener pick out answers to this view's request; results with
         * other codes are passed on.
         */
        private const val CAMERA_REQUEST_ID = 513469796
    }

    /**
     * The id makes each view's channel unique, e.g. id 3 gives "plugins/qr_capture/method_3".
     */
    val methodChannel: MethodChannel = MethodChannel(registrar.messenger(), "plugins/qr_capture/method_" + id)
    private val activity: Activity = registrar.activity()
    var barcodeView: BarcodeView? = null

    /**
     * Its presence makes a second checkAndRequestPermission fail. PermissionResultListener clears
     * it only on denial.
     */
    var pendingPermission: Runnable? = null
    private var awaitingPermission: Boolean = false

    init {
        initialize()
    }

    /**
     * 初始化
     */
    private fun initialize() {
        // 注册权限
        registrar.addRequestPermissionsResultListener(PermissionResultListener())
        // 通道对象
        methodChannel.setMethodCallHandler(this)

        // 请求相机权限
        requestCameraPermission(null)

        // 实例化条码视图
        barcodeView = BarcodeView(registrar.activity())
            .apply {
                // 设置回调方法
                decodeContinuous(BarcodeCallback(this@QrCaptureView))

                // 开始预览
                resume()
            }

        //  应用程序 注册回调
        registrar.activity().application.registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks(this))
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission(result: MethodChannel.Result?) {
        // An ongoing request gets an error here.
        if (result != null && pendingPermission != null) {
            // The call from initialize passes a null result, so it never takes this branch.
            result.error("cameraPermission", "Camera permission request ongoing", null)
            return
        }
        pendingPermission = CameraPermissionRunnable(this, result)
        awaitingPermission = false
        when {
            // Below API 23 hasCameraPermission is always true, so the runtime-request branch only
            // runs on API 23 and up.
            hasCameraPermission() -> pendingPermission?.run()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                awaitingPermission = true
                registrar.activity().requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_ID)
            }
        }
    }

    /**
     * 检查摄像头权限
     */
    private fun hasCameraPermission(): Boolean {
        // Example: on SDK 22 the first test is true and checkSelfPermission is never called.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 恢复相机
     */
    private fun resumeBarcodeView() {
        barcodeView?.resume()
    }

    /**
     * 暂停相机
     */
    private fun pauseBarcodeView() {
        barcodeView?.pause()
    }

    override fun dispose() {
        barcodeView?.pause()
        // Afterwards resume, pause and setTorchMode do nothing because of the ?. calls, but
        // getView would throw.
        barcodeView = null
    }

    override fun getView(): View {
        return barcodeView!!
    }

    /**
     * MethodChannel
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The permission request returns early because requestCameraPermission answers through
        // error, the runnable or the listener. The other known methods fall through to
        // success(null).
        when (call.method) {
            "checkAndRequestPermission" -> return requestCameraPermission(result)
            "resume" -> resumeBarcodeView()
            "pause" -> pauseBarcodeView()
            "setTorchMode" -> {
                // 手电筒
                val torch = call.arguments as Boolean
                // A non-Boolean argument makes the cast above throw ClassCastException.
                barcodeView?.setTorch(torch)
            }
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    private inner class PermissionResultListener : PluginRegistry.RequestPermissionsResultListener {
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
            // requestCode 固定值
            if (requestCode == CAMERA_REQUEST_ID && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // Returning true marks this permission result as handled.
                pendingPermission?.run()
                return true
            }
            if (requestCode == CAMERA_REQUEST_ID) {
                (pendingPermission as? CameraPermissionRunnable)?.result?.success(false)
                // This also covers an empty grantResults array, where firstOrNull gives null.
                // Clearing the runnable lets a new request start.
                pendingPermission = null
                return true
            }
            return false
        }
    }
}
