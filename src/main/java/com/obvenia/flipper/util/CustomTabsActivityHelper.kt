/*
 * Binds to the stable Custom Tabs service while an activity is visible and opens URLs as Custom
 * Tabs. The activity's lifecycle must pair the onStart and onStop calls. The bound field tracks
 * whether a binding exists, so repeated onStart calls do nothing and onStop unbinds only what was
 * bound. Once the service connects, it is warmed up.
 */
package com.obvenia.flipper.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.os.RemoteException
import android.support.annotation.ColorInt
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.ICustomTabsService
import android.support.v4.app.ActivityCompat
import android.util.Log

class CustomTabsActivityHelper(private val activity: Activity) {

    private var serviceConnection: CustomTabServiceConnection? = null
    private var bound: Boolean = false

    fun onStart() {
        if (bound) {
            return
        }

        serviceConnection = CustomTabServiceConnection()
        val intent = Intent(ACTION_CUSTOM_TABS_CONNECTION)
        intent.`package` = CustomTabsHelper.STABLE_PACKAGE
        // BIND_WAIVE_PRIORITY keeps the bound service's process from being raised to this app's
        // priority.
        val bindResult = activity.bindService(intent, serviceConnection, (Context.BIND_AUTO_CREATE or Context.BIND_WAIVE_PRIORITY))
        // On failure no connection is kept, so onStop has nothing to unbind.
        if (!bindResult) {
            serviceConnection = null
        }
        bound = bindResult

        Log.d(TAG, "bindService called")
    }

    fun onStop() {
        if (bound) {
            activity.unbindService(serviceConnection)
            Log.d(TAG, "unbindService called")
            serviceConnection = null
            bound = false
        }
    }

    /**
     * Builds a tab with a share menu, a hiding URL bar, a visible title and the given toolbar
     * color. It then launches the tab with the builder's start animation.
     */
    fun startChromeCustomTab(url: String, @ColorInt toolBarColorInt: Int) {
        val customTabsIntent = CustomTabsIntent.Builder().addDefaultShareMenuItem().enableUrlBarHiding()
                .setShowTitle(true).setToolbarColor(toolBarColorInt).build()
        val viewIntent = customTabsIntent.intent
        viewIntent.action = Intent.ACTION_VIEW
        // The tab opens in whatever package CustomTabsHelper selects for this activity, separately
        // from the binding made in onStart.
        viewIntent.`package` = CustomTabsHelper.getPackageNameToUse(activity)
        viewIntent.data = Uri.parse(url)
        ActivityCompat.startActivity(activity, viewIntent, customTabsIntent.startAnimationBundle)
    }

    private class CustomTabServiceConnection : ServiceConnection {

        internal var customTabsService: ICustomTabsService? = null

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.d(TAG, "onServiceConnected")
            customTabsService = ICustomTabsService.Stub.asInterface(service)
            try {
                // Initialize the Custom Tabs service ASAP.
                customTabsService!!.warmup(0)
            } catch (e: RemoteException) {
                // A failed warmup drops the reference, which leaves the connection bound but with
                // no service to use.
                customTabsService = null
                e.printStackTrace()
            }

        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    companion object {
        private val TAG = "CustomTabsHelper"
        private val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
    }

}
