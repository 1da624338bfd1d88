/*
 * Marks item types that carry a nullable title.
 */
package feed

/** A valid item that is a post (an article or a status update), known by its [title]. */
interface ValidPost {
    val title: String?
}
