// Stand-in for Flutter's v1 embedding (no registry serves it): an Activity whose content is a FlutterView.
package io.flutter.app

import android.app.Activity
import android.os.Bundle
import io.flutter.view.FlutterView

open class FlutterActivity : Activity() {
    lateinit var flutterView: FlutterView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only creates the view; Flutter's v1 FlutterActivity also runs the app's Dart code in it.
        flutterView = FlutterView(this)
        setContentView(flutterView)
    }
}
