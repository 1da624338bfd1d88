/*
 * Serializable search response of categories, code and time; absent fields decode as null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val stream: List<SearchResultCategory>? = null,
    val code: Int? = null,
    val time: Long? = null
)
