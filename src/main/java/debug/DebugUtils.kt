/*
 * Formats FeedItems as single-line text for logs.
 */
package debug

import flipboard.model.FeedItem

/** Text descriptions of objects for logs and crash reports. */
object DebugUtils {
    /** A one-line description of [item]: its id, type, title and source, the parts that identify it in a log. */
    @JvmStatic
    fun describe(item: FeedItem?): String {
        // A null item gets a fixed label, not an exception.
        if (item == null) return "FeedItem[null]"
        // Null fields print as "null", and refersTo shows only its id.
        return "FeedItem[id=" + item.id + ", type=" + item.type + ", groupType=" + item.groupType +
            ", title=" + item.title + ", service=" + item.service + ", sourceURL=" + item.sourceURL +
            ", refersTo=" + (item.refersTo?.id) + "]"
    }
}
