/*
 * Connects a Flutter UI to native Android account and app-info services over two method channels.
 * onCreate registers plugins, selects the production environment, caches the application's account
 * manager, and then installs two handlers: one for app info and licences, one for environment
 * switching, login, user lookup, logout and token refresh. Each reply other than notImplemented is
 * a map with a result key and an optional payload holding a JSON string, so errors arrive through
 * success() with an error value rather than through result.error. onPostResume sends a logged-in
 * call back to Flutter when the activity's intent carries that extra.
 */
package com.obvenia.flipper

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.obvenia.core.account.UserAccountManager
import com.obvenia.flipper.auth.JimdentityActivity
import com.obvenia.flipper.auth.JimdentityAccountManager
import com.obvenia.jimdentity.JimdentityUtils
import com.obvenia.jimdentity.ObveniaEnvironment
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

class FlipperActivity : FlutterActivity() {
    private lateinit var authMethodChannel: MethodChannel
    private lateinit var appInfoMethodChannel: MethodChannel
    /**
     * Public and reassigned whenever the environment changes; handlers read it at call time, so
     * they use the manager cached by the latest setEnvironment call.
     */
    lateinit var jimdentityManager: JimdentityAccountManager

    companion object {
        private val TAG = "FlipperActivity"
        val AUTH_CHANNEL = "obvenia.com/auth"
        val APP_INFO_CHANNEL = "obvenia.com/appInfo"

        val METHOD_SET_ENVIRONMENT: String = "setEnvironment"
        val METHOD_START_AUTH_FLOW: String = "startAuth"
        val METHOD_GET_USER: String = "getUser"
        val METHOD_LOGOUT: String = "logout"
        val METHOD_GET_APP_INFO: String = "getAppInfo"
        val METHOD_REFRESH_TOKENS: String = "refreshTokens"
        val METHOD_GET_LICENSES: String = "getLicenses"
        val RETURN_METHOD_LOGGED_IN: String = "loggedIn"


        /**
         * The keys and values of every reply map; the Flutter side must compare against these
         * exact strings.
         */
        val CHANNEL_KEY_RESULT = "CHANNEL RESULT"
        val CHANNEL_KEY_PAYLOAD = "CHANNEL PAYLOAD"
        val CHANNEL_RESULT_SUCCESS = "CHANNEL SUCCESS"
        val CHANNEL_RESULT_ERROR = "CHANNEL ERROR"
        val CHANNEL_RESULT_ERROR_CODE_NO_ACCOUNT = "error: no account"
        val CHANNEL_RESULT_ERROR_CODE_APP_INFO = "error: no app info"
        val CHANNEL_RESULT_ERROR_CODE_LICENSES = "error: no licenses"

        val ARG_ENVIRONMENT = "environment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)

        (application as FlipperApplication).setEnvironment(ObveniaEnvironment.PROD)
        // Read only after setEnvironment, the same order the setEnvironment channel method
        // follows.
        jimdentityManager = (application as FlipperApplication).jimdentityManager

        authMethodChannel = MethodChannel(flutterView, AUTH_CHANNEL)
        appInfoMethodChannel = MethodChannel(flutterView, APP_INFO_CHANNEL)

        appInfoMethodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            val channelResult: MutableMap<String, Any?> = HashMap()
            when (call.method) {
                METHOD_GET_APP_INFO -> {
                    try {
                        // Flag 0 asks for no extra package details; only versionName and
                        // packageName are read from the result.
                        val packageInfo = packageManager.getPackageInfo(this@FlipperActivity.packageName, 0)
                        val dataObject: MutableMap<String, Any?> = HashMap()
                        dataObject["appVersion"] = packageInfo.versionName
                        dataObject["appName"] = getString(R.string.app_name)
                        dataObject["appNameFull"] = getString(R.string.app_name_full)
                        dataObject["packageName"] = packageInfo.packageName
                        channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                        channelResult[CHANNEL_KEY_PAYLOAD] = JSONObject(dataObject).toString()
                        result.success(channelResult)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "Error in: " + call.method, e)
                        channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_ERROR
                        channelResult[CHANNEL_KEY_PAYLOAD] = CHANNEL_RESULT_ERROR_CODE_APP_INFO
                        result.success(channelResult)
                    }
                }
                METHOD_GET_LICENSES -> {
                    try {
                        val licenseTitles = resources.getStringArray(R.array.licence_titles)
                        val licenseCopyrights = resources.getStringArray(R.array.licence_copyrights)
                        val licenseTexts = resources.getStringArray(R.array.licence_texts)
                        val jsonArrayList: MutableList<Map<String, Any?>> = ArrayList()

                        for (index in licenseTitles.indices) {
                            val licenseDataObject: MutableMap<String, Any?> = HashMap()
                            licenseDataObject["title"] = licenseTitles[index]
                            licenseDataObject["copyright"] = licenseCopyrights[index]
                            licenseDataObject["text"] = licenseTexts[index]
                            // The list size always equals index here, so inserting at index
                            // appends in order.
                            jsonArrayList.add(index, licenseDataObject)
                        }
                        channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                        // The list of maps becomes a JSON array of objects, sent as one string
                        // payload.
                        channelResult[CHANNEL_KEY_PAYLOAD] = JSONArray(jsonArrayList).toString()
                        result.success(channelResult)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error in: " + call.method, e)
                        channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_ERROR
                        channelResult[CHANNEL_KEY_PAYLOAD] = CHANNEL_RESULT_ERROR_CODE_LICENSES
                        result.success(channelResult)
                    }
                }
            }
        }

        authMethodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            Log.d(TAG, "Channel call: " + call.method)
            val channelResult: MutableMap<String, Any?> = HashMap()
            // Assigned only in the setEnvironment branch.
            var environment: ObveniaEnvironment?
            when (call.method) {
                METHOD_SET_ENVIRONMENT -> {
                    Log.d(TAG, "Set env")
                    val env = call.argument<String>(ARG_ENVIRONMENT)
                    // Any argument other than "staging", including a missing one that reads as
                    // null, leaves PROD in place.
                    environment = ObveniaEnvironment.PROD

                    when (env) {
                        "staging" -> environment = ObveniaEnvironment.STAGING
                    }
                    Log.d(TAG, "env: $environment")

                    (application as FlipperApplication).setEnvironment(environment)
                    // The cached manager is re-read after switching so later getUser, logout and
                    // refresh calls use the new environment's manager.
                    jimdentityManager = (application as FlipperApplication).jimdentityManager
                    channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                    result.success(channelResult)
                }
                METHOD_START_AUTH_FLOW -> {
                    Log.d(TAG, "Starting OAuth flow")
                    // Launches the account-creation activity and replies at once, so success means
                    // only that the flow started; completion is not reported by this reply.
                    JimdentityUtils.startAccountCreation(this, false, JimdentityActivity::class.java)
                    channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                    result.success(channelResult)
                }
                // On success the payload carries the account name, user id and all three tokens as
                // one JSON string.
                METHOD_GET_USER -> if (jimdentityManager.hasAccount()) {
                    val dataObject: MutableMap<String, Any?> = HashMap()
                    dataObject["email"] = jimdentityManager.accountName
                    dataObject["userId"] = jimdentityManager.getUserId()
                    dataObject["accessToken"] = jimdentityManager.getAccessToken()
                    dataObject["refreshToken"] = jimdentityManager.getRefreshToken()
                    dataObject["idToken"] = jimdentityManager.getIdToken()
                    channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                    channelResult[CHANNEL_KEY_PAYLOAD] = JSONObject(dataObject).toString()
                    result.success(channelResult)
                } else {
                    Log.d(TAG, "No account, not logged in")
                    channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_ERROR
                    channelResult[CHANNEL_KEY_PAYLOAD] = CHANNEL_RESULT_ERROR_CODE_NO_ACCOUNT
                    result.success(channelResult)
                }
                METHOD_LOGOUT -> {
                    Log.d(TAG, "Removing account")
                    // The reply is deferred until the listener fires; if it never fires, the
                    // Flutter call stays pending. The map is captured by the callback and filled
                    // there.
                    jimdentityManager.removeAccount(object: UserAccountManager.OnAccountRemovedListener {
                        override fun onAccountRemoved() {
                            channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                            result.success(channelResult)
                        }
                    })
                }
                METHOD_REFRESH_TOKENS -> {
                    // Token refresh hits the network, so it runs on the app's executor
                    (application as FlipperApplication).executorService.execute(object : Runnable {
                        override fun run() {
                            Log.d(TAG, "Refreshing tokens")
                            try {
                                // Uses the stored refresh token; the id token is then read from
                                // the manager, not from the returned object.
                                val refreshedToken = jimdentityManager.refreshAccessToken(jimdentityManager.getRefreshToken())
                                val tokenMap = mapOf(
                                        "accessToken" to refreshedToken.accessToken,
                                        "refreshToken" to refreshedToken.refreshToken,
                                        "idToken" to jimdentityManager.getIdToken()
                                )
                                channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_SUCCESS
                                channelResult[CHANNEL_KEY_PAYLOAD] = JSONObject(tokenMap).toString()
                                // MethodChannel results are delivered on the main thread, so the
                                // reply is posted back from the executor thread.
                                runOnUiThread { result.success(channelResult) }
                            } catch (e: Exception) {
                                // Unlike the other error replies, this one has no payload key, so
                                // the caller sees only the error value.
                                channelResult[CHANNEL_KEY_RESULT] = CHANNEL_RESULT_ERROR
                                runOnUiThread { result.success(channelResult) }
                            }
                        }
                    })
                }
                else -> {
                    Log.d(TAG, "Not implemented")
                    // Unknown method names on the auth channel get a notImplemented reply instead
                    // of a result map.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()

        // The extra is checked but never removed, so each resume re-sends the call for as long as
        // the intent keeps it; the call is posted to the view with a 50 ms delay and passes true
        // as its argument.
        if (intent.hasExtra(RETURN_METHOD_LOGGED_IN)) {
            flutterView.postDelayed({ authMethodChannel.invokeMethod(RETURN_METHOD_LOGGED_IN, true) }, 50)
        }
    }
}
