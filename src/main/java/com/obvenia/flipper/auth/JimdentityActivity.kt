/*
 * Login activity that opens the OAuth URL in a Chrome Custom Tab and goes on to FlipperActivity on
 * success. The helper binds the tab service in onStart and unbinds it in onStop. The executor and
 * OAuth service come from FlipperApplication, so setEnvironment must have run before this activity
 * uses them.
 */
package com.obvenia.flipper.auth

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.util.Log

import com.github.scribejava.core.oauth.OAuth20Service
import com.obvenia.flipper.FlipperActivity
import com.obvenia.flipper.FlipperApplication
import com.obvenia.flipper.R
import com.obvenia.flipper.util.CustomTabsActivityHelper
import com.obvenia.jimdentity.AbstractJimdentityActivity

import java.util.concurrent.ExecutorService

import org.greenrobot.eventbus.EventBus

class JimdentityActivity : AbstractJimdentityActivity() {

    private var oauthCallbackIntent: Intent? = null
    /**
     * Set once a tab is launched. Together with oauthCallbackIntent it decides in onResume whether
     * the user came back without a callback.
     */
    private var customTabOpened: Boolean = false
    private lateinit var customTabsActivityHelper: CustomTabsActivityHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        customTabsActivityHelper = CustomTabsActivityHelper(this)
    }

    override fun onStart() {
        super.onStart()
        customTabsActivityHelper.onStart()
    }

    override fun onStop() {
        customTabsActivityHelper.onStop()
        super.onStop()
    }

    override fun openUrl(url: String) {
        Log.d("Login", url)
        customTabsActivityHelper.startChromeCustomTab(url, ContextCompat.getColor(this, R.color.eiffel_65_600))
        customTabOpened = true
    }

    override fun getBackgroundExecutor(): ExecutorService {
        return (application as FlipperApplication).executorService
    }

    override fun getEventBus(): EventBus = EventBus.getDefault()

    override fun getOAuthService(): OAuth20Service = (application as FlipperApplication).oAuthService

    override fun onLoginSucceeded(createNewWebsite: Boolean) {
        Log.d("Jimbo", "login succeeded!!!")
        val intent = Intent(this, FlipperActivity::class.java)
        intent.putExtra("loggedIn", true)
        startActivity(intent)
        finish()
    }

    override fun getAdditionalParameters(registrationMode: Boolean): Map<String, String> {
        val additionalParams = HashMap<String, String>()
        // Adds prompt=login whether or not registrationMode is set.
        additionalParams["prompt"] = "login"
        return additionalParams
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the opened tab with no callback intent recorded ends this activity.
        if (customTabOpened && oauthCallbackIntent == null) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Recorded so that the next onResume keeps the activity open for the callback.
        oauthCallbackIntent = intent
    }

}
