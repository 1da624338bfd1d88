/*
 * Extends the shared answer fields with the short link and the full permalink.
 */
package flipboard.model.flapresponse

/**
 * The answer to a shortenSection request: [result] is the short link to the section.
 */
class ShortenSectionResponse : FlipboardBaseResponse() {
    /**
     * Null until the answer sets it.
     */
    var result: String? = null
    /** The full link to the section, which the short link leads to. */
    var permalink: String? = null
}
