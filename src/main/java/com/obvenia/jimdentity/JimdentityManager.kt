/*
 * Keeps at most one account of the Jimdentity type in AccountManager and stores its user id and
 * tokens as user data. The static addAccount, run after a code exchange, replaces any earlier
 * account with one built from the token response's id token. The instance methods then act on the
 * first account of the type, looked up afresh on every call, and answer null when there is none.
 * Subclasses use the OAuth service to implement refreshAccessToken.
 */
package com.obvenia.jimdentity

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.util.Base64
import com.github.scribejava.core.model.OAuth2AccessToken
import com.github.scribejava.core.oauth.OAuth20Service
import com.obvenia.core.account.UserAccountManager
import org.json.JSONObject

/**
 * The signed-in account in AccountManager: its name is the user's email, and the user id and the
 * tokens are its user data.
 */
abstract class JimdentityManager(private val am: AccountManager, context: Context, protected val oAuthService: OAuth20Service) :
        UserAccountManager {

    companion object {
        private const val KEY_USER_ID = "userId"
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_REFRESH_TOKEN = "refreshToken"
        private const val KEY_ID_TOKEN = "idToken"

        /**
         * Stores the account signed in with this token in place of any earlier one; the email and
         * the user id are the id token's claims.
         */
        fun addAccount(am: AccountManager, token: OAuth2AccessToken) {
            am.getAccountsByType(JimdentityUtils.ACCOUNT_TYPE).forEach { am.removeAccountExplicitly(it) }
            val idToken = JimdentityUtils.extractIdToken(token)!!
            // The claims are the base64url-decoded middle part of the JWT: for "aaa.bbb.ccc" that
            // is the decoding of "bbb".
            val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
            val userData = Bundle()
            userData.putString(KEY_USER_ID, claims.getString("sub"))
            userData.putString(KEY_ACCESS_TOKEN, token.accessToken)
            userData.putString(KEY_REFRESH_TOKEN, token.refreshToken)
            userData.putString(KEY_ID_TOKEN, idToken)
            // No password is stored, and getString throws when the sub or email claim is missing.
            am.addAccountExplicitly(Account(claims.getString("email"), JimdentityUtils.ACCOUNT_TYPE), null, userData)
        }
    }

    private val account: Account?
        get() = am.getAccountsByType(JimdentityUtils.ACCOUNT_TYPE).firstOrNull()

    val accountName: String?
        get() = account?.name

    fun hasAccount(): Boolean = account != null

    fun getUserId(): String? = getUserData(KEY_USER_ID)

    fun getAccessToken(): String? = getUserData(KEY_ACCESS_TOKEN)

    /**
     * Unlike the other getters it throws, both when there is no account and when no refresh token
     * is stored.
     */
    fun getRefreshToken(): String = getUserData(KEY_REFRESH_TOKEN) ?: throw IllegalStateException("No account")

    fun getIdToken(): String? = getUserData(KEY_ID_TOKEN)

    fun setIdToken(idToken: String?) = am.setUserData(account, KEY_ID_TOKEN, idToken)

    fun updateTokens(accessToken: String, refreshToken: String) {
        am.setUserData(account, KEY_ACCESS_TOKEN, accessToken)
        am.setUserData(account, KEY_REFRESH_TOKEN, refreshToken)
    }

    /** The listener is called once the account is gone, and at once when there is none. */
    fun removeAccount(listener: UserAccountManager.OnAccountRemovedListener) {
        val current = account ?: return listener.onAccountRemoved()
        // With a null handler, AccountManager runs the callback on the main thread.
        am.removeAccount(current, null, { listener.onAccountRemoved() }, null)
    }

    /**
     * Null both when there is no account and when the key was never set.
     */
    private fun getUserData(key: String): String? = account?.let { am.getUserData(it, key) }
}
