/*
 * Chooses the browser package to open custom tabs in, from what the package manager reports about
 * the installed web browsers.
 */
package com.obvenia.flipper.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsService

object CustomTabsHelper {
    const val STABLE_PACKAGE = "com.android.chrome"

    /**
     * The package of a browser that can show custom tabs: the default browser if it can, else
     * Chrome, else any other that can; null when none can.
     */
    fun getPackageNameToUse(context: Context): String? {
        val pm = context.packageManager
        // The URL is never loaded; it only lets the package manager list the activities that
        // handle web links.
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val defaultBrowser = pm.resolveActivity(viewIntent, 0)?.activityInfo?.packageName
        val supporting = pm.queryIntentActivities(viewIntent, 0).map { it.activityInfo.packageName }.filter {
            // A browser counts only when it also has a service for the custom tabs connection
            // action.
            pm.resolveService(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(it), 0) != null
        }
        return when {
            // For example, with a default browser that lacks tabs and both Chrome and one other
            // browser with tabs, Chrome is chosen.
            defaultBrowser in supporting -> defaultBrowser
            STABLE_PACKAGE in supporting -> STABLE_PACKAGE
            else -> supporting.firstOrNull()
        }
    }
}
