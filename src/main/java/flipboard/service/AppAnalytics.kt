/*
 * Records analytics events in two places. logEvent copies the Bundle into an ordered map, appends
 * the event to a bounded in-memory queue that recentEvents also reads, and writes one line to the
 * system log. Both paths lock on the queue, so events logged from several threads are kept in the
 * order they took the lock.
 */
package flipboard.service

import android.os.Bundle
import android.util.Log
import java.util.ArrayDeque

/**
 * The app's analytics log: each event is written to the system log with its parameters and kept
 * among the most recent ones, for the internal tools to show.
 */
class AppAnalytics {

    /** One logged event: its name, its parameters and when it happened (epoch millis). */
    class Event(val name: String, val params: Map<String, Any?>, val time: Long)

    /**
     * Guarded by its own monitor; holds at most MAX_RECENT events, with the oldest at the head.
     */
    private val recent = ArrayDeque<Event>()

    /** Logs the event [name] with the values in [params]. */
    fun logEvent(name: String, params: Bundle?) {
        val values = LinkedHashMap<String, Any?>()
        params?.keySet()?.forEach { key -> values[key] = params.get(key) }
        val event = Event(name, values, System.currentTimeMillis())
        synchronized(recent) {
            recent.addLast(event)
            // The 201st event pushes out the oldest, so only the newest 200 stay.
            while (recent.size > MAX_RECENT) recent.removeFirst()
        }
        Log.i(TAG, if (values.isEmpty()) name else "$name $values")
    }

    /** Same as [logEvent], by the name the ad code uses. */
    fun log(name: String, params: Bundle?) = logEvent(name, params)

    /** The most recent events, oldest first. */
    val recentEvents: List<Event>
        get() = synchronized(recent) { recent.toList() }

    companion object {
        private const val TAG = "AppAnalytics"
        private const val MAX_RECENT = 200
    }
}
