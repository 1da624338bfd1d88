package app.ads2

/**
 * Search request for the given keyword text.
 */
class KeywordSearchRequest(val keyword: String) : SearchRequest()
