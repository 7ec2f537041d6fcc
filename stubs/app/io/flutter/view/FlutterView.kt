// Stand-in for Flutter's v1 embedding (no registry serves it): the view that carries the method
// channels between the Kotlin side and whoever plays the Dart side.
package io.flutter.view

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A plain View, whereas Flutter's FlutterView is a SurfaceView that renders the Dart UI.
 */
class FlutterView(context: Context) : View(context) {
    internal val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /** The Dart side: receives (channel, method, arguments) of each call Kotlin invokes. */
    var dartSide: ((String, String, Any?) -> Unit)? = null

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler(MethodCall(method, arguments), result)
    }
}
