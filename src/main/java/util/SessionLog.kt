/*
 * Keeps a bounded list of timestamped event strings in memory and writes them, with the time the
 * log was created, as pretty JSON.
 */
package util

import json.toPrettyJson

/**
 * What happened in this run of the app (screens shown, with their times), kept in memory so a
 * bug report can tell the steps that led to a problem. Keeps the last [MAX_EVENTS] events.
 */
object SessionLog {
    private const val MAX_EVENTS = 300
    /**
     * Set when this object is first used, not when the process starts.
     */
    private val startMillis = System.currentTimeMillis()
    private val events = ArrayDeque<Map<String, Any>>()

    @JvmStatic
    fun record(event: String) {
        synchronized(events) {
            // Once 300 events are kept, each new one drops the oldest first.
            if (events.size >= MAX_EVENTS) events.removeFirst()
            events.addLast(mapOf("time" to System.currentTimeMillis(), "event" to event))
        }
    }

    /** The session's events as JSON, oldest first; null when nothing was recorded. */
    @JvmStatic
    fun dump(): String? {
        // Copying under the lock lets the JSON be built without blocking record().
        val copy = synchronized(events) { events.toList() }
        if (copy.isEmpty()) return null
        return mapOf("session_start" to startMillis, "events" to copy).toPrettyJson()
    }
}
