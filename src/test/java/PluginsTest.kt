/*
 * Robolectric tests that drive the lock and QR capture plugins through the stub messenger, as the
 * Dart side would. Host builds an activity with one camera, registers both plugins, and offers
 * helpers to drain the main looper, create views and change the permission or GPS state.
 * HostExample prints each call with its replies, and PluginsTest records what plugins invoke back
 * and asserts on the reply lists that send returns. Replies posted to the main looper are only
 * added to those lists once idle() runs, so tests idle before reading them.
 */
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.location.LocationManager
import android.os.Looper
import android.view.TextureView
import app.lock.DlLockPlugin
import com.google.zxing.BarcodeFormat.QR_CODE
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraManager
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers.getField
import qr.capture.*

/** The Flutter host's part: an activity with a camera, and the plugins started. */
@RunWith(RobolectricTestRunner::class)
open class Host {
  // Camera 0 is registered while the host is built, so it exists before any view tries to open it.
  val activity = Robolectric.buildActivity(Activity::class.java).setup().also { ShadowCamera.addCameraInfo(0, Camera.CameraInfo()) }
  val messenger = BinaryMessenger()
  // registerWith only adds the view factory; views are built later by create.
  val registrar = PluginRegistry.Registrar(activity.get(), messenger).also { QrCapturePlugin.registerWith(it) }
  val binding = FlutterPluginBinding(activity.get().application, messenger)
  // The lock plugin is attached through the binding so a test can detach it and then register it
  // again through the old registrar.
  val lock = DlLockPlugin().apply { onAttachedToEngine(binding) }

  // Runs the tasks queued on the main looper; replies posted there stay pending until this is
  // called.
  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun create(id: Int) = registrar.platformViewRegistry().create("plugins/qr_capture/view", id)

  fun grant() = shadowOf(activity.get().application).grantPermissions(CAMERA)

  fun gpsOff() = shadowOf(activity.get().getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
}

class HostExample : Host() {
  /**
   * send returns its list before idle runs, and idle then adds posted replies to that same list,
   * so the print shows them too.
   */
  private fun call(channel: String, method: String, arguments: Any? = null) =
    println("$channel: $method $arguments -> ${messenger.send(channel, method, arguments).also { idle() }}")

  @Test
  fun run() {
    call("dl_lock_plugin", "isGpsOpen")
    grant()
    create(1)
    for ((method, arguments) in listOf("checkAndRequestPermission" to null, "setTorchMode" to true, "pause" to null))
      call("plugins/qr_capture/method_1", method, arguments)
  }
}

class PluginsTest : Host() {
  /**
   * Every invokeMethod from a plugin is recorded here as its method followed by its arguments.
   */
  private val sent = ArrayList<String>().also { s -> messenger.host = { _, call -> s.add("${call.method} ${call.arguments}") } }
  /**
   * Lazy, so each test chooses when the view, and its permission request, come into being.
   */
  private val view by lazy { create(7) as QrCaptureView }
  private val bv by lazy { view.getView() as BarcodeView }

  private fun send(method: String, arguments: Any? = null) = messenger.send("plugins/qr_capture/method_7", method, arguments)

  /**
   * Drains the looper and retries up to 300 times, about three seconds with the 10 ms sleeps, for
   * work that finishes outside the main looper; it fails if check never holds.
   */
  private fun until(check: () -> Boolean) {
    repeat(300) { idle(); if (check()) return; Thread.sleep(10) }
    fail()
  }

  private fun gps(method: String) = messenger.send("dl_lock_plugin", method)

  /**
   * Reads the private cameraManager of the view's CameraInstance by reflection to see whether the
   * camera is open and the torch is on.
   */
  private fun camera() = getField<CameraManager>(bv.cameraInstance, "cameraManager")

  @Test
  fun gpsIsAnsweredOnTheMainLooperWhileAttachedOrRegistered() {
    val on = gps("isGpsOpen")
    gpsOff()
    val off = gps("isGpsOpen")
    // Both GPS replies are posted rather than sent at once, and the flag is read at call time, so
    // on becomes true and off becomes false.
    assertTrue(on.isEmpty())
    idle()
    assertEquals(listOf("success true", "success false", "notImplemented"), on + off + gps("lock"))
    lock.onDetachedFromEngine(binding)
    // After detaching, the channel has no handler, so the messenger answers notImplemented by
    // itself.
    assertEquals(listOf("notImplemented"), gps("isGpsOpen"))
    DlLockPlugin.registerWith(registrar)
    // The old registrar path also replies on the looper and still sees GPS off.
    assertEquals(listOf("success false"), gps("isGpsOpen").also { idle() })
  }

  @Test
  fun cameraPermissionIsAskedAndAnsweredOnce() {
    // Creating the view asks for the camera permission at once, because it has not been granted
    // yet.
    view
    val asked = shadowOf(activity.get()).lastRequestedPermission
    assertEquals(513469796, asked.requestCode)
    assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
    fun answer(code: Int, vararg results: Int) = registrar.onRequestPermissionsResult(code, arrayOf(CAMERA), results)
    val pending = send("checkAndRequestPermission")
    // An unknown request code is left unclaimed, so the registrar returns false.
    assertFalse(answer(1, 0))
    // The view claims its own code even with no results, and the pending call fails with
    // cameraPermission.
    assertTrue(answer(asked.requestCode))
    val denied = send("checkAndRequestPermission")
    // A result of -1 is a denial, so the waiting call gets success false.
    answer(asked.requestCode, -1)
    val granted = send("checkAndRequestPermission")
    grant()
    // With the permission actually granted, the answer resumes the camera and replies true; a
    // later check then returns true at once.
    assertTrue(answer(asked.requestCode, 0))
    assertEquals(listOf("error cameraPermission", "success false", "success true", "success true"), pending + denied + granted + send("checkAndRequestPermission"))
  }

  @Test
  fun aCapturedCodeReachesTheHost() {
    grant()
    activity.get().setContentView(bv)
    idle()
    val texture = bv.getChildAt(0) as TextureView
    // No real surface exists here, so a texture is set and the listener is called by hand to start
    // the preview.
    texture.setSurfaceTexture(SurfaceTexture(false))
    texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, 0, 0)
    until { bv.isPreviewActive }
    val rect = bv.previewFramingRect
    val width = bv.previewSize.width
    val code = QRCodeWriter().encode("hello", QR_CODE, rect.width(), rect.height())
    // A YUV 4:2:0 frame, so a 640×480 preview needs 640*480*3/2 = 460800 bytes; -1 is 0xFF, a
    // white luminance.
    val frame = ByteArray(width * bv.previewSize.height * 3 / 2) { -1 }
    // Dark modules are set to 0 in the luminance plane at the framing rect's offset: the byte at
    // row rect.top+y times width, plus column rect.left+x.
    for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[(rect.top + y) * width + rect.left + x] = 0
    val camera = shadowOf(camera().camera)
    // Frames are fed again until a decode reports back, because decoding finishes outside the main
    // looper.
    until { camera.invokePreviewCallback(frame); sent.isNotEmpty() }
    // A set is used because repeated frames can produce the same capture more than once.
    assertEquals(setOf("onCaptured hello"), sent.toSet())
  }

  @Test
  fun cameraFollowsTheChannelAndTheActivityUntilDisposed() {
    assertFalse(bv.isCameraClosed)
    val answers = send("pause")
    assertTrue(bv.isCameraClosed)
    // answers is a mutable list, so += appends the later replies; scan has no handler and gives
    // notImplemented.
    answers += send("resume") + send("setTorchMode", true) + send("scan")
    assertEquals(List(3) { "success null" } + "notImplemented", answers)
    // Reopening the camera and switching the torch complete asynchronously, so the test polls for
    // both.
    until { camera().isOpen && camera().isTorchOn }
    // Activity pause and resume reach the view through its lifecycle callbacks.
    activity.pause()
    assertTrue(bv.isCameraClosed)
    activity.resume()
    assertFalse(bv.isCameraClosed)
    view.dispose()
    activity.pause().resume()
    // After dispose, barcodeView is null, so the callbacks no longer reopen the camera.
    assertTrue(bv.isCameraClosed)
    assertNull(view.barcodeView)
  }
}
