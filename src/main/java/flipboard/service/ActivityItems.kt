/*
 * Unwraps an activity item to the item it refers to. It returns null for plain items, for missing
 * targets and for items that refer to themselves.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Helpers for activity items (a like, a flip, a comment about another item). */
object ActivityItems {
    /**
     * The item an activity item is about (what was liked or flipped); null when [item] is not an
     * activity item or refers to nothing.
     */
    @JvmStatic
    fun unwrapActivityItem(item: FeedItem): FeedItem? {
        if (!item.isActivityItem) {
            return null
        }
        val target = item.refersTo
        return if (target != null && target !== item) target else null
    }
}
