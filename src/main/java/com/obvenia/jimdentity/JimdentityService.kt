/*
 * Exposes the authenticator of the Jimdentity account type to the system through onBind. All of
 * its methods return null, so requests that AccountManager routes to the authenticator, such as
 * getAuthToken, get no bundle from it.
 */
package com.obvenia.jimdentity

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Hands the system the authenticator of the Jimdentity account type. Accounts are only added by
 * signing in in the app, so the authenticator offers no operations of its own.
 */
open class JimdentityService : Service() {

    /**
     * A new Authenticator is made for each bind; it keeps no state, so every binder behaves alike.
     */
    override fun onBind(intent: Intent?): IBinder? = Authenticator(this).iBinder

    private class Authenticator(context: Context) : AbstractAccountAuthenticator(context) {
        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
        /**
         * Accounts come only from JimdentityManager.addAccount, which adds them explicitly and so
         * never reaches this method.
         */
        override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                                requiredFeatures: Array<out String>?, options: Bundle?): Bundle? = null
        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
        /**
         * Tokens are read from the account's user data through JimdentityManager, not through this
         * method.
         */
        override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                  options: Bundle?): Bundle? = null
        override fun getAuthTokenLabel(authTokenType: String?): String? = null
        override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                       options: Bundle?): Bundle? = null
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
    }
}
