package perf

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

/** Measures how long things take (time to the first feed content, to search results...). */
object PerformanceTrace {
    /** A new trace named [name], already running; the caller stops it when the thing is done. */
    @JvmStatic
    fun startTrace(name: String): Trace = FirebasePerformance.getInstance().newTrace(name).also { it.start() }
}
