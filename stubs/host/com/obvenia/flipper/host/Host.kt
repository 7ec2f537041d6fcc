// Stand-in for the device that runs Flipper, for the Dart code on its channels and for the browser:
// under Robolectric it opens the activities the app starts, sends channel calls as the Dart code
// would, records what Kotlin invokes towards Dart, and signs in at the identity stand-in.
package com.obvenia.flipper.host

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Looper
import com.obvenia.flipper.FlipperActivity
import com.obvenia.flipper.FlipperApplication
import com.obvenia.flipper.auth.JimdentityActivity
import com.obvenia.flipper.util.CustomTabsHelper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

class Host {
    companion object {
        const val NO_REPLY = "no reply"
        const val NOT_IMPLEMENTED = "not implemented"
    }

    val app = RuntimeEnvironment.getApplication() as FlipperApplication
    /** The newest FlipperActivity: channel calls go to it. */
    lateinit var flipper: FlipperActivity
    var signInScreen: ActivityController<JimdentityActivity>? = null
    /** The URL of the last browser tab the app opened. */
    var tabUrl: String? = null
    /** Each call Kotlin invoked towards Dart, as "channel method arguments". */
    val dartCalls = mutableListOf<String>()

    init {
        IdentityStandIn.shared
        // The browser's custom tabs service, for the sign-in screen to bind
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(CustomTabsHelper.STABLE_PACKAGE, "CustomTabsService"), Binder())
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        runUntil { ::flipper.isInitialized }
    }

    /** Sends a call to "obvenia.com/<channel>" as the Dart code would; the reply, or NO_REPLY. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        val reply = AtomicReference<Any?>(NO_REPLY)
        flipper.flutterView.send("obvenia.com/$channel", method, arguments, object : MethodChannel.Result {
            // Flutter takes replies on the main thread only
            override fun success(result: Any?) {
                check(Looper.getMainLooper().isCurrentThread) { "reply off the main thread" }
                reply.set(result)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply.set("error $errorCode: $errorMessage")
            override fun notImplemented() = reply.set(NOT_IMPLEMENTED)
        })
        runUntil { reply.get() !== NO_REPLY }
        return reply.get()
    }

    /** The browser signs in at the open tab as this user and hands the redirect to the sign-in screen. */
    fun signIn(email: String) {
        // Takes the Location header of the first response as the redirect, showing no page and
        // following no redirect, where a browser shows the sign-in page and follows the redirect
        // into the app.
        val connection = URL(tabUrl + "&login_hint=" + URLEncoder.encode(email, "UTF-8")).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        returnToApp(connection.getHeaderField("Location"))
    }

    /** Back from the tab to the sign-in screen, with the redirect when there is one. */
    fun returnToApp(redirect: String? = null) {
        val screen = signInScreen!!.restart()
        redirect?.let { screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        screen.resume()
        runUntil { signInScreen == null }
    }

    /** Runs the main looper, delayed posts too, and opens what the app starts, until done or about 2 s. */
    fun runUntil(done: () -> Boolean) {
        for (round in 0 until 40) {
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
            } while (openStarted())
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun openStarted(): Boolean {
        val screen = signInScreen
        if (screen != null && screen.get().isFinishing) {
            screen.pause().stop().destroy()
            signInScreen = null
            return true
        }
        val intent = shadowOf(app).nextStartedActivity ?: return false
        when (intent.component?.className) {
            FlipperActivity::class.java.name -> {
                flipper = Robolectric.buildActivity(FlipperActivity::class.java, intent).setup().get()
                flipper.flutterView.dartSide = { channel, method, arguments -> dartCalls.add("$channel $method $arguments") }
            }
            JimdentityActivity::class.java.name -> signInScreen = Robolectric.buildActivity(JimdentityActivity::class.java, intent).setup()
            else -> {
                // The browser tab covers the sign-in screen
                tabUrl = intent.dataString
                signInScreen?.pause()?.stop()
            }
        }
        return true
    }
}
