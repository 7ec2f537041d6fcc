// Stand-in for Fabric (no registry serves it; crash reporting is a service): notes that it was set up.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    private var initialized = false

    /**
     * Ignores the context and the kits; Fabric's with starts each kit and returns the Fabric
     * instance.
     */
    fun with(context: Context, vararg kits: Any) {
        initialized = true
    }

    fun isInitialized(): Boolean = initialized
}
