// Stand-in for Firebase Performance Monitoring (needs a Firebase project, can't report here):
// makes local traces (see metrics/Trace.kt).
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {
    /**
     * Traces ignore it in this stub, unlike Firebase, where false stops collection.
     */
    var isPerformanceCollectionEnabled: Boolean = true

    fun newTrace(traceName: String): Trace = Trace(traceName)

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance

        /** A new trace named [traceName], already started. */
        @JvmStatic
        fun startTrace(traceName: String): Trace = Trace(traceName).also { it.start() }
    }
}
