// Stand-in for the Flutter engine's embedding: platform views.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
  fun getView(): View
  fun dispose()
}

abstract class PlatformViewFactory {
  abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry(private val context: Context) {
  private val factories = HashMap<String, PlatformViewFactory>()
  fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.putIfAbsent(viewTypeId, factory) == null
  /**
   * Always passes null args, while Flutter passes the decoded creation parameters.
   */
  fun create(viewTypeId: String, id: Int) = factories.getValue(viewTypeId).create(context, id, null)
}
