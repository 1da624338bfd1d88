/*
 * Serializable search category with title, item list and moreResult string; properties are mutable
 * and null when missing.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultCategory(
    var categoryTitle: String? = null,
    var category: String? = null,
    var searchResultItems: List<SearchItemResult>? = null,
    var moreResult: String? = null
)
