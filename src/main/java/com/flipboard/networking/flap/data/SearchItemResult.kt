package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * One result of a section search (for a "profile" search, one user). Every field defaults to
 * null, so a result missing any key still decodes.
 */
@Serializable
data class SearchItemResult(
    val id: String? = null,
    val username: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
)
