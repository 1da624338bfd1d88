/*
 * Fills the original and every variant but xlarge with the same URL.
 */
package flipboard.model

/** An image known only by its [url] (used for every size). */
fun Image(url: String?): Image = Image().also {
    it.originalURL = url
    it.smallURL = url
    it.mediumURL = url
    it.largeURL = url
}
