/*
 * Robolectric tests of the Flipper app, driven through Host, which launches the app and plays both
 * the Dart side and the browser. Tests send channel calls as Dart would, sign in at
 * IdentityStandIn, and check the replies, the account stored in AccountManager and the calls made
 * towards Dart. JUnit creates a new instance for each test, so each test gets its own Host, which
 * launches the app and waits for FlipperActivity.
 */
package com.obvenia.flipper

import android.accounts.AccountManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.support.customtabs.CustomTabsService
import com.obvenia.flipper.FlipperActivity.Companion.CHANNEL_KEY_PAYLOAD
import com.obvenia.flipper.FlipperActivity.Companion.CHANNEL_KEY_RESULT
import com.obvenia.flipper.FlipperActivity.Companion.CHANNEL_RESULT_ERROR
import com.obvenia.flipper.FlipperActivity.Companion.CHANNEL_RESULT_SUCCESS
import com.obvenia.flipper.auth.FlipperJimdentityService
import com.obvenia.flipper.host.Host
import com.obvenia.flipper.host.IdentityStandIn
import com.obvenia.flipper.util.CustomTabsHelper
import io.fabric.sdk.android.Fabric
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Callable

@RunWith(RobolectricTestRunner::class)
class FlipperTest {
    private val host = Host()
    private val app = host.app
    /**
     * The exact reply of an auth call that needs an account when there is none.
     */
    private val noAccount = mapOf(CHANNEL_KEY_RESULT to CHANNEL_RESULT_ERROR, CHANNEL_KEY_PAYLOAD to "error: no account")

    /**
     * Fails the test with ClassCastException when the reply is not a map holding a string payload.
     */
    private fun payload(reply: Any?) = (reply as Map<*, *>)[CHANNEL_KEY_PAYLOAD] as String

    /**
     * Decodes a JWT's claims as JimdentityManager.addAccount does, from the base64url middle part.
     */
    private fun claims(idToken: Any?) = JSONObject(String(Base64.getUrlDecoder().decode((idToken as String).split(".")[1])))

    /**
     * startAuth comes first because Host.signIn follows the tab URL that the sign-in screen opens.
     */
    private fun signIn(email: String) {
        host.call("auth", "startAuth")
        host.signIn(email)
    }

    @Test
    fun startsWithCrashReportingPoolProdAndBothChannels() {
        // Fabric here only records that with was called, so this checks no more than that.
        assertTrue(Fabric.isInitialized())
        assertFalse(app.executorService.isShutdown)
        assertEquals(IdentityStandIn.shared.url("prod") + "/token", app.oAuthService.api.accessTokenEndpoint)
        assertEquals(noAccount, host.call("auth", "getUser"))
        assertEquals(CHANNEL_RESULT_SUCCESS, (host.call("appInfo", "getAppInfo") as Map<*, *>)[CHANNEL_KEY_RESULT])
    }

    @Test
    fun appInfoAnswersManifestVersionPackageAndNames() {
        val info = JSONObject(payload(host.call("appInfo", "getAppInfo")))
        assertEquals("1.0", info["appVersion"])
        assertEquals("com.obvenia.flipper", info["packageName"])
        assertEquals(app.getString(R.string.app_name), info["appName"])
        assertEquals(app.getString(R.string.app_name_full), info["appNameFull"])
    }

    @Test
    fun licensesAnswerOneObjectPerEntryInOrder() {
        // The three string arrays are read in parallel by index, so they must have equal lengths.
        val licences = JSONArray(payload(host.call("appInfo", "getLicenses")))
        val titles = app.resources.getStringArray(R.array.licence_titles)
        val copyrights = app.resources.getStringArray(R.array.licence_copyrights)
        val texts = app.resources.getStringArray(R.array.licence_texts)
        assertEquals(titles.size, licences.length())
        for (index in titles.indices) {
            val licence = licences.getJSONObject(index)
            assertEquals(listOf(titles[index], copyrights[index], texts[index]),
                    listOf(licence["title"], licence["copyright"], licence["text"]))
        }
    }

    @Test
    fun setEnvironmentSendsTokenCallsToStagingOnlyForStaging() {
        signIn("ann@example.com")
        assertEquals(mapOf(CHANNEL_KEY_RESULT to CHANNEL_RESULT_SUCCESS), host.call("auth", "setEnvironment", mapOf("environment" to "staging")))
        val staging = JSONObject(payload(host.call("auth", "refreshTokens")))["idToken"]
        // The issuer claim of the refreshed id token shows which environment answered the refresh.
        assertEquals(IdentityStandIn.shared.url("staging"), claims(staging)["iss"])
        // Only the exact name staging selects staging: after STAGING, the next refresh is expected
        // to go to prod.
        host.call("auth", "setEnvironment", mapOf("environment" to "STAGING"))
        val prod = JSONObject(payload(host.call("auth", "refreshTokens")))["idToken"]
        assertEquals(IdentityStandIn.shared.url("prod"), claims(prod)["iss"])
    }

    @Test
    fun signInOpensTabStoresAccountAndTellsDart() {
        signIn("ann@example.com")
        // prompt=login must be among the parameters the app adds to the authorisation URL.
        assertTrue(host.tabUrl!!.contains("prompt=login"))
        assertEquals("ann@example.com", app.jimdentityManager.accountName)
        // Host makes each FlipperActivity the app starts its flipper, so this is the one started
        // after sign-in.
        assertTrue(host.flipper.intent.getBooleanExtra("loggedIn", false))
        assertEquals(listOf("obvenia.com/auth loggedIn true"), host.dartCalls)
    }

    @Test
    fun signInWithoutCodeOrWithWrongStateClosesScreenAndStoresNothing() {
        host.call("auth", "startAuth")
        // This returns from the tab with no redirect at all, and the screen is expected to close.
        host.returnToApp()
        assertNull(host.signInScreen)
        signIn(" ")
        assertNull(host.signInScreen)
        host.call("auth", "startAuth")
        // The state sent becomes "forged" followed by the real value, so the redirect's state no
        // longer matches and onNewIntent refuses it.
        host.tabUrl = host.tabUrl!!.replace("state=", "state=forged")
        host.signIn("ann@example.com")
        assertNull(host.signInScreen)
        assertFalse(app.jimdentityManager.hasAccount())
    }

    @Test
    fun loggedInReachesDart50MsAfterResume() {
        // Taken before the activity is built, so the measured gap covers setup and the 50 ms of
        // idling.
        val resumedAt = SystemClock.uptimeMillis()
        val activity = Robolectric.buildActivity(FlipperActivity::class.java, Intent().putExtra("loggedIn", true)).setup().get()
        var calledAt = 0L
        // Set after setup, so only a loggedIn call still queued on the looper is recorded.
        activity.flutterView.dartSide = { _, method, _ -> if (method == "loggedIn") calledAt = SystemClock.uptimeMillis() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Also fails when loggedIn never reaches Dart, because calledAt then stays 0.
        assertTrue(calledAt - resumedAt >= 50)
    }

    @Test
    fun getUserAnswersTheAccountFromItsIdToken() {
        signIn("ann@example.com")
        val user = JSONObject(payload(host.call("auth", "getUser")))
        val claims = claims(user["idToken"])
        // Email and user id must be the id token's email and sub claims, as addAccount stored
        // them.
        assertEquals(listOf("ann@example.com", claims["sub"]), listOf(user["email"], user["userId"]))
        assertEquals(claims["email"], user["email"])
        assertEquals(app.jimdentityManager.getAccessToken(), user["accessToken"])
        assertEquals(app.jimdentityManager.getRefreshToken(), user["refreshToken"])
    }

    @Test
    fun logoutRemovesTheAccountAndRepliesWithOrWithoutOne() {
        signIn("ann@example.com")
        val loggedOut = mapOf(CHANNEL_KEY_RESULT to CHANNEL_RESULT_SUCCESS)
        assertEquals(loggedOut, host.call("auth", "logout"))
        assertFalse(app.jimdentityManager.hasAccount())
        // Still succeeds without an account, since removeAccount calls the listener at once when
        // there is none.
        assertEquals(loggedOut, host.call("auth", "logout"))
    }

    @Test
    fun refreshTokensStoresNewTokensOrAnswersErrorWithoutPayload() {
        signIn("ann@example.com")
        val manager = app.jimdentityManager
        val oldRefreshToken = manager.getRefreshToken()
        val tokens = JSONObject(payload(host.call("auth", "refreshTokens")))
        // The refresh must rotate the refresh token.
        assertNotEquals(oldRefreshToken, tokens["refreshToken"])
        // The reply must match what is stored afterwards, so the new tokens are stored before the
        // reply.
        assertEquals(listOf(manager.getAccessToken(), manager.getRefreshToken(), manager.getIdToken()),
                listOf(tokens["accessToken"], tokens["refreshToken"], tokens["idToken"]))
        // Putting back the refresh token that was already used is expected to make the next
        // refresh fail, answered as an error with no payload entry.
        manager.updateTokens("access", oldRefreshToken)
        assertEquals(mapOf(CHANNEL_KEY_RESULT to CHANNEL_RESULT_ERROR), host.call("auth", "refreshTokens"))
    }

    @Test
    fun unknownAuthMethodIsNotImplemented() {
        // The auth handler answers notImplemented, which Host turns into NOT_IMPLEMENTED.
        assertEquals(Host.NOT_IMPLEMENTED, host.call("auth", "deleteEverything"))
    }

    @Test
    fun authenticatorServiceBinds() {
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        // The manifest must register FlipperJimdentityService for the authenticator action in this
        // package.
        assertEquals(FlipperJimdentityService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        assertNotNull(Robolectric.setupService(FlipperJimdentityService::class.java).onBind(intent))
    }

    @Test
    fun failedPoolTaskIsRaisedOnTheMainThread() {
        app.executorService.submit(Callable { throw IllegalStateException("task failed") })
        // A condition that never holds keeps Host running the looper; the failed task's exception
        // is expected to be raised there, as the cause of a RuntimeException.
        val raised = assertThrows(RuntimeException::class.java) { host.runUntil { false } }
        assertEquals("task failed", raised.cause?.message)
    }

    @Test
    fun tabHelperBindsOnStartAndUnbindsOnStop() {
        host.call("auth", "startAuth")
        val screen = host.signInScreen!!
        val bound = shadowOf(app).boundServiceConnections
        // After startAuth the sign-in screen is stopped behind the tab, so no service is bound.
        assertTrue(bound.isEmpty())
        // Starting the screen again binds the tabs service that Host registered for Chrome;
        // stopping it must unbind it.
        screen.restart()
        assertEquals(1, bound.size)
        screen.stop()
        assertTrue(bound.isEmpty())
    }

    @Test
    fun customTabsHelperPrefersDefaultBrowserThenChromeThenAnyWithTabs() {
        val pm = shadowOf(app.packageManager)
        // The filter with the highest priority makes the default browser
        fun install(browser: String, tabs: Boolean, priority: Int = 0) {
            val activity = ComponentName(browser, "Browser")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("http")
                setPriority(priority)
            })
            if (tabs) {
                val service = ComponentName(browser, "Tabs")
                pm.addServiceIfNotPresent(service)
                pm.addIntentFilterForService(service, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
            }
        }
        // No browser is installed yet, so none supports tabs.
        assertNull(CustomTabsHelper.getPackageNameToUse(app))
        install("org.plain", false, 1)
        install("org.other", true)
        // org.plain is the default at priority 1 but has no tabs, so the only browser with tabs
        // wins.
        assertEquals("org.other", CustomTabsHelper.getPackageNameToUse(app))
        install(CustomTabsHelper.STABLE_PACKAGE, true)
        // The default still lacks tabs, so Chrome now beats org.other.
        assertEquals(CustomTabsHelper.STABLE_PACKAGE, CustomTabsHelper.getPackageNameToUse(app))
        install("org.default", true, 2)
        // At priority 2, org.default becomes the default and supports tabs, so it beats Chrome.
        assertEquals("org.default", CustomTabsHelper.getPackageNameToUse(app))
    }
}
