/*
 * Gives each environment the base URL of its identity service, checking the override property anew
 * on every read of baseUrl.
 */
package com.obvenia.jimdentity

/**
 * The identity service of each environment. The system property jimdentity.url.<prod|staging>
 * overrides its base URL.
 */
enum class ObveniaEnvironment(private val defaultUrl: String) {
    PROD("https://jimdentity.obvenia.com"),
    STAGING("https://jimdentity.staging.obvenia.com");

    val baseUrl: String
        get() = System.getProperty("jimdentity.url." + name.lowercase(), defaultUrl)
}
