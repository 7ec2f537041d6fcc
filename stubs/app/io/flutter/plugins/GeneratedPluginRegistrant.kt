// Stand-in for Flutter's generated plugin list (no registry serves it): the app has no plugins.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    fun registerWith(registry: FlutterActivity) {}
}
