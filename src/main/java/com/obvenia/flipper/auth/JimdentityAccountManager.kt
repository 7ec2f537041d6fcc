/*
 * Account manager that refreshes tokens through the OAuth service and stores the results before
 * handing them back.
 */
package com.obvenia.flipper.auth

import android.accounts.AccountManager
import android.content.Context

import com.github.scribejava.core.oauth.OAuth20Service
import com.obvenia.core.account.UserAccountManager
import com.obvenia.jimdentity.JimdentityManager
import com.obvenia.jimdentity.JimdentityUtils

class JimdentityAccountManager(am: AccountManager, context: Context, oAuthService: OAuth20Service) :
        JimdentityManager(am, context, oAuthService) {

    /**
     * Stores the new ID token and the access/refresh pair, then returns that same pair. If the
     * refresh call throws, it throws before anything is stored.
     */
    override fun refreshAccessToken(refreshToken: String): UserAccountManager.TokenPair {
        val newToken = oAuthService.refreshAccessToken(refreshToken)
        setIdToken(JimdentityUtils.extractIdToken(newToken))
        updateTokens(newToken.accessToken, newToken.refreshToken)
        return UserAccountManager.TokenPair(newToken.accessToken, newToken.refreshToken)
    }

}
