/*
 * Drives one OAuth sign-in per screen around a random state value. The first onResume creates the
 * state and opens the authorisation URL. onNewIntent accepts only a redirect that carries a code
 * and that same state, and the background exchange posts a LoginResult tagged with the state on
 * the event bus. onLoginResult, on the main thread, acts only on results with this screen's state,
 * then hands success to the subclass or finishes. Subclasses supply the browser, executor, bus,
 * OAuth service and extra URL parameters.
 */
package com.obvenia.jimdentity

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.github.scribejava.core.oauth.OAuth20Service
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * The sign-in screen's flow: opens the authorisation URL, takes the redirect in onNewIntent,
 * exchanges its code in the background and stores the account.
 */
abstract class AbstractJimdentityActivity : Activity() {

    /** The outcome of the code exchange, delivered on the main thread; error is null on success. */
    class LoginResult(val state: String, val error: Exception?)

    private var registrationMode = false
    /**
     * Null until the first onResume and never cleared afterwards, so resuming back from the tab
     * doesn't open the URL again.
     */
    private var state: String? = null

    abstract fun openUrl(url: String)

    abstract fun getBackgroundExecutor(): ExecutorService

    abstract fun getEventBus(): EventBus

    abstract fun getOAuthService(): OAuth20Service

    abstract fun onLoginSucceeded(createNewWebsite: Boolean)

    abstract fun getAdditionalParameters(registrationMode: Boolean): Map<String, String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationMode = intent.getBooleanExtra(JimdentityUtils.EXTRA_REGISTRATION_MODE, false)
        // Registered from onCreate to onDestroy, so a result posted while the screen is stopped
        // behind the tab still arrives.
        getEventBus().register(this)
    }

    override fun onResume() {
        super.onResume()
        if (state == null) {
            val newState = UUID.randomUUID().toString()
            state = newState
            val url = getOAuthService().createAuthorizationUrlBuilder().state(newState)
                    .additionalParams(getAdditionalParameters(registrationMode)).build()
            // Opened once the first onResume is over, so the screen is ready before the tab covers it
            Handler(Looper.getMainLooper()).post { openUrl(url) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        val code = uri?.getQueryParameter("code")
        val expectedState = state
        // Refused when the redirect has no code (such as an error redirect), when no URL was
        // opened yet, or when its state differs from the one this screen sent.
        if (code == null || expectedState == null || uri?.getQueryParameter("state") != expectedState) {
            Log.d("Jimdentity", "Sign-in refused: " + uri?.getQueryParameter("error"))
            finish()
            return
        }
        val oAuthService = getOAuthService()
        val eventBus = getEventBus()
        getBackgroundExecutor().execute {
            val result = try {
                val token = oAuthService.getAccessToken(code)
                // Replaces any stored account; a token response without an id_token makes
                // addAccount throw, which ends up as a failed LoginResult just like a network
                // error.
                JimdentityManager.addAccount(AccountManager.get(this), token)
                LoginResult(expectedState, null)
            } catch (e: Exception) {
                LoginResult(expectedState, e)
            }
            eventBus.post(result)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginResult(result: LoginResult) {
        // EventBus hands each LoginResult to every registered subscriber, so a result from another
        // screen's exchange is skipped here.
        if (result.state != state) {
            return
        }
        if (result.error == null) {
            // The screen is not finished on success; onLoginSucceeded decides what follows.
            onLoginSucceeded(registrationMode)
        } else {
            Log.e("Jimdentity", "Code exchange failed", result.error)
            finish()
        }
    }

    override fun onDestroy() {
        getEventBus().unregister(this)
        super.onDestroy()
    }
}
