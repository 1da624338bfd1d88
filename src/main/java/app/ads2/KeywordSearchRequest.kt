package app.ads2

/**
 * Search request for the given keyword text.
 */
class KeywordSearchRequest(val keyword: String) : SearchRequest() {
    /** The matched text, as brand-safety logs name it. */
    val terms: String
        get() = keyword
}
