/*
 * A SearchRequest with no fields, unlike KeywordSearchRequest, which carries a keyword.
 */
package app.ads2

class EmptySearchRequest : SearchRequest()
