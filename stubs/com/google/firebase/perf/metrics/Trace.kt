// Stand-in for Firebase Performance Monitoring's Trace (needs a Firebase project, can't report here):
// times the trace and keeps its metrics and attributes locally; a stopped trace is written to the log.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class Trace internal constructor(val name: String) {
    private val metrics = ConcurrentHashMap<String, Long>()
    private val attributes = ConcurrentHashMap<String, String>()
    private var startTime = 0L
    private var stopTime = 0L

    fun start() {
        if (startTime == 0L) {
            startTime = SystemClock.elapsedRealtime()
        }
    }

    /** Ends the trace once; its duration and metrics are logged. */
    fun stop() {
        if (startTime == 0L || stopTime != 0L) return
        stopTime = SystemClock.elapsedRealtime()
        Log.d("FirebasePerf", "trace $name: ${stopTime - startTime} ms, metrics=$metrics, attributes=$attributes")
    }

    fun incrementMetric(metricName: String, incrementBy: Long) {
        metrics.merge(metricName, incrementBy) { a, b -> a + b }
    }

    fun putMetric(metricName: String, value: Long) {
        metrics[metricName] = value
    }

    fun getLongMetric(metricName: String): Long = metrics[metricName] ?: 0L

    /**
     * Attribute names, lengths and count are not checked in this stub, unlike Firebase, which
     * rejects attributes past its limits.
     */
    fun putAttribute(attribute: String, value: String) {
        attributes[attribute] = value
    }

    fun getAttribute(attribute: String): String? = attributes[attribute]

    fun getAttributes(): Map<String, String> = HashMap(attributes)
}
