package flipboard.gui.board

data class BrandSafetyTargetingKeys(
    val tags: Set<String>,
    val keywords: Set<String>,
    val adjacentTopics: Set<String>,
    val contentUrls: Set<String>,
    val firstContentUrl: String?,
    val isFirstUrlClean: Boolean?
) {
    /** Whether the first adjacent item is brand-safe; null when that is unknown. */
    val firstUrlClean: Boolean?
        get() = isFirstUrlClean

    companion object {
        val WHITESPACE = Regex("\\s+")
        /**
         * Matches edge punctuation and a trailing possessive; removing matches turns "'news's"
         * into "news".
         */
        val PUNCTUATION_TRIM = 
            Regex("^[^\\w]+|[^\\w]+$|['’]+s$")
    }
}
