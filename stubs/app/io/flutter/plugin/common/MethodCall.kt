// Stand-in for Flutter's v1 embedding (no registry serves it): one call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Arguments that are not a map give null here; Flutter's version also reads a JSONObject and
     * throws ClassCastException for anything else.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
