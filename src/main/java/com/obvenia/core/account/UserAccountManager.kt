/*
 * A contract for the signed-in account: refreshAccessToken trades a refresh token for a new
 * TokenPair, and OnAccountRemovedListener is how implementations report that the account is gone.
 */
package com.obvenia.core.account

/**
 * A signed-in user account whose tokens can be refreshed.
 */
interface UserAccountManager {

    class TokenPair(val accessToken: String, val refreshToken: String)

    interface OnAccountRemovedListener {
        fun onAccountRemoved()
    }

    /** Exchanges the refresh token for new tokens, stores them and returns them. */
    fun refreshAccessToken(refreshToken: String): TokenPair
}
