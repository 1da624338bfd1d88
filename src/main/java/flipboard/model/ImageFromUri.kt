/*
 * Sets only originalURL and largeURL, so hasUrl, which checks mediumURL, reports false.
 */
package flipboard.model

/**
 * An image known only by one URL (for example an ad SDK's image asset): the URL is the original
 * and the large variant, so it is used whatever size is asked for.
 */
fun Image(uri: String): Image = Image().apply {
    originalURL = uri
    largeURL = uri
}
