/*
 * Lets code share or open any feed item type through one link-like view of it.
 */
package feed

/**
 * A feed item as a link to share or open: the [item] itself, the [itemId] it is known by in its
 * section, and the [sourceUrl] of the page it points at.
 */
interface ItemSource<T> {
    val item: T
    val itemId: String?
    val sourceUrl: String?
}
