package perf

import com.google.firebase.perf.metrics.Trace

/** A new running trace named [name] (see [PerformanceTrace.startTrace]). */
fun startTrace(name: String): Trace = PerformanceTrace.startTrace(name)
