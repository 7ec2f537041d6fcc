// The start of Flipper here: a main that runs the app under Robolectric through JUnitCore and feeds
// it the lines of standard input, `<channel> <method> [json arguments]`, `signin <email>` or `back`.
package com.obvenia.flipper.host

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

object FlipperHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // Runs the session as a JUnit test so that Robolectric supplies Android in place of a
        // device; the exit code is 1 when the session failed.
        val result = JUnitCore.runClasses(HostSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostSession {
    @Test
    fun run() {
        val host = Host()
        var printed = 0
        var tabUrl: String? = null
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(" ", limit = 3)
            when (words[0]) {
                "" -> {}
                "signin", "back" -> {
                    if (words[0] == "back") host.returnToApp() else host.signIn(words.getOrElse(1) { "" })
                    println("sign-in screen " + if (host.signInScreen == null) "closed" else "open")
                }
                else -> {
                    val arguments = words.getOrNull(2)?.let { JSONObject(it) }?.let { json -> json.keys().asSequence().associateWith { json.get(it) } }
                    val reply = host.call(words[0], words.getOrElse(1) { "" }, arguments)
                    println("reply: " + if (reply is Map<*, *>) JSONObject(reply) else reply)
                }
            }
            host.dartCalls.drop(printed).forEach { println("dart <- $it") }
            printed = host.dartCalls.size
            if (host.tabUrl != tabUrl) {
                tabUrl = host.tabUrl
                println("browser: $tabUrl")
            }
        }
    }
}
