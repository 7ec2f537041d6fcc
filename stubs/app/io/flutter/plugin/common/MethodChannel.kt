// Stand-in for Flutter's v1 embedding (no registry serves it): a named channel on a FlutterView.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodChannel(private val messenger: FlutterView, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: ((MethodCall, Result) -> Unit)?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // Calls dartSide directly on the calling thread with no codec, and drops the call when
        // dartSide is unset; Flutter's encodes the call and sends it to Dart through the
        // messenger.
        messenger.dartSide?.invoke(name, method, arguments)
    }
}
