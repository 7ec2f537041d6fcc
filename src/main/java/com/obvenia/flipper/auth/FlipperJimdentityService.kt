/*
 * Subclass of JimdentityService that adds no members of its own.
 */
package com.obvenia.flipper.auth

import com.obvenia.jimdentity.JimdentityService

class FlipperJimdentityService: JimdentityService()
