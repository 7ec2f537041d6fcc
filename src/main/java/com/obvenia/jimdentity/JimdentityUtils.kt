/*
 * Holds the constants and helpers that the sign-in classes share. The environment is kept in a
 * volatile field that buildOAuthService reads once per build. So setEnvironment only changes
 * services built after it, and a service keeps the base URL it was built with, including any
 * override.
 */
package com.obvenia.jimdentity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.github.scribejava.core.builder.ServiceBuilder
import com.github.scribejava.core.builder.api.DefaultApi20
import com.github.scribejava.core.model.OAuth2AccessToken
import com.github.scribejava.core.oauth.OAuth20Service
import com.github.scribejava.core.oauth2.clientauthentication.RequestBodyAuthenticationScheme
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient
import okhttp3.OkHttpClient
import org.json.JSONObject

object JimdentityUtils {
    const val ACCOUNT_TYPE = "com.obvenia.jimdentity"
    const val EXTRA_REGISTRATION_MODE = "registrationMode"

    /** The environment of the services built from now on. */
    @Volatile
    private var environment = ObveniaEnvironment.PROD

    fun setEnvironment(env: ObveniaEnvironment) {
        environment = env
    }

    /**
     * A public client: the package name is the client id, sent in the token request's body, with
     * no secret. The redirect comes back to the app through its own scheme.
     */
    fun buildOAuthService(context: Context, userAgent: String, okHttpClient: OkHttpClient): OAuth20Service {
        val baseUrl = environment.baseUrl
        return ServiceBuilder(context.packageName)
                .callback(context.packageName + ":/oauth2redirect")
                .userAgent(userAgent)
                .httpClient(OkHttpHttpClient(okHttpClient))
                .defaultScope("openid email")
                .build(object : DefaultApi20() {
                    override fun getAccessTokenEndpoint() = "$baseUrl/token"
                    override fun getAuthorizationBaseUrl() = "$baseUrl/authorize"
                    override fun getClientAuthentication() = RequestBodyAuthenticationScheme.instance()
                })
    }

    fun startAccountCreation(activity: Activity, registrationMode: Boolean, activityClass: Class<out Activity>) {
        // AbstractJimdentityActivity.onCreate reads the flag back, defaulting to false.
        activity.startActivity(Intent(activity, activityClass).putExtra(EXTRA_REGISTRATION_MODE, registrationMode))
    }

    /**
     * Null when the response has no id_token; JSONObject throws when the raw response is not JSON.
     */
    fun extractIdToken(token: OAuth2AccessToken): String? = JSONObject(token.rawResponse).optString("id_token", null)
}
