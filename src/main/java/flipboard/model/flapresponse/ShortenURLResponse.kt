/*
 * Adds the shortened URL to the shared answer fields.
 */
package flipboard.model.flapresponse

/**
 * The answer to a shortenURL request: [result] is the short URL.
 */
class ShortenURLResponse : FlipboardBaseResponse() {
    var result: String? = null
}
