/*
 * A rolling in-memory log: append drops the oldest line once MAX_LINES are held, and contents
 * joins them all; both hold the lock on lines.
 */
package logging

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The last [MAX_LINES] lines the app logged, kept in memory so a bug report can carry them.
 */
object LogBuffer {
    private const val MAX_LINES = 2000
    private val lines = ArrayDeque<String>(MAX_LINES)
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /** Adds one line: time, [level] letter (D, I, W, E), [tag] and [message]. */
    @JvmStatic
    fun append(level: Char, tag: String, message: String) {
        // The lock also serializes use of timeFormat, since SimpleDateFormat must not be used by
        // two threads at once.
        synchronized(lines) {
            // Holds the size at MAX_LINES: the 2001st line pushes out the first.
            if (lines.size >= MAX_LINES) lines.removeFirst()
            lines.addLast("${timeFormat.format(Date())} $level/$tag: $message")
        }
    }

    /** The kept lines, oldest first, one per line. */
    @JvmStatic
    fun contents(): String = synchronized(lines) { lines.joinToString("\n") }
}
