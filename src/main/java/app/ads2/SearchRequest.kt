/*
 * Sealed root of search requests. The subtypes shown are EmptySearchRequest and
 * KeywordSearchRequest.
 */
package app.ads2

sealed class SearchRequest
