// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard

import android.content.Context

/** Activation keeps its state in this process only; no measurement data leaves the device. */
object Omid {
    @Volatile
    private var active = false

    @JvmStatic
    fun activate(context: Context) {
        context.applicationContext
        active = true
    }

    @JvmStatic
    fun isActive(): Boolean = active

    /**
     * A fixed string in this stub, unlike the OM SDK, which reports its own build.
     */
    @JvmStatic
    fun getVersion(): String = "1.3-standin"
}
