// Stand-in for Flutter's v1 embedding (no registry serves it): the Application a Flutter app extends.
package io.flutter.app

import android.app.Application

/**
 * Has no onCreate, unlike Flutter's, which starts Flutter's initialisation there.
 */
open class FlutterApplication : Application()
