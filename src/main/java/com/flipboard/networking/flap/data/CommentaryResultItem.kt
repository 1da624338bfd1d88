/*
 * Serializable entry giving an item id, a comments page key, a comment count and a nullable list
 * of commentary items.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits a field still decodes.
 */
@Serializable
data class CommentaryResultItem(
    val id: String? = null,
    val commentsPageKey: String? = null,
    val commentCount: Int? = null,
    val commentary: List<Item?>? = null
)
