/*
 * Holds nine optional text fields of a comment, decoded with kotlinx.serialization.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload lacking any key still decodes.
 */
@Serializable
data class CommentDetails(
    val strippedTitle: String? = null,
    val plainText: String? = null,
    val sourceMagazineURL: String? = null,
    val title: String? = null,
    val id: String? = null,
    val authorUsername: String? = null,
    val hostDisplayName: String? = null,
    val message: String? = null,
    val imageURL: String? = null
)
