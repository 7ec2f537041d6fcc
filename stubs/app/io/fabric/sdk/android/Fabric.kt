// Stand-in for Fabric (no registry serves it; crash reporting is a service): keeps the kits it is given.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Any>) {
    companion object {
        private var singleton: Fabric? = null

        fun with(context: Context, vararg kits: Any): Fabric = Fabric(kits.toList()).also { singleton = it }

        fun isInitialized(): Boolean = singleton != null
    }
}
