/*
 * Application subclass that starts crash reporting and a shared background thread pool when the
 * process is created, and builds the OAuth service and account manager once an environment is
 * chosen. Activities reach these through the application object, so setEnvironment must run before
 * either lateinit property is read.
 */
package com.obvenia.flipper

import android.accounts.AccountManager
import android.os.Handler
import android.os.Looper

import com.crashlytics.android.Crashlytics
import com.github.scribejava.core.oauth.OAuth20Service
import com.obvenia.flipper.auth.JimdentityAccountManager
import com.obvenia.flipper.util.ConcurrencyUtils
import com.obvenia.jimdentity.JimdentityUtils
import com.obvenia.jimdentity.ObveniaEnvironment

import io.fabric.sdk.android.Fabric
import io.flutter.app.FlutterApplication

import java.util.concurrent.ExecutorService

import okhttp3.OkHttpClient

class FlipperApplication: FlutterApplication() {

    lateinit var oAuthService: OAuth20Service
    lateinit var jimdentityManager: JimdentityAccountManager
    lateinit var executorService: ExecutorService

    override fun onCreate() {
        super.onCreate()
        Fabric.with(this, Crashlytics())

        // The pool reports task failures by posting them to a handler on the main looper.
        executorService = ConcurrencyUtils.createIOThreadPool(Handler(Looper.getMainLooper()))
    }

    fun setEnvironment(env: ObveniaEnvironment) {
        JimdentityUtils.setEnvironment(env)
        oAuthService = JimdentityUtils.buildOAuthService(applicationContext, getString(R.string.app_name_user_agent),
                OkHttpClient.Builder().build())
        jimdentityManager = JimdentityAccountManager(AccountManager.get(applicationContext), applicationContext, oAuthService)
    }

}
