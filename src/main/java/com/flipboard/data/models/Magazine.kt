/*
 * Serializable magazine record. Every field except imageUrl, dateCreated and category has no
 * default, so a payload missing any other key fails to decode.
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A magazine (a board the user or another user flips items into).
 * [visibility] is the server's key: "public", "private" or "group".
 */
@Serializable
data class Magazine(
    val title: String,
    val remoteId: String,
    val service: String,
    val magazineTarget: String,
    val description: String,
    val imageUrl: String?,
    val dateCreated: Long?,
    val id: String,
    val visibility: String,
    val category: String?,
    val isDefault: Boolean,
    val authorId: String,
) {
    /**
     * Only the exact string "private" counts; "group" and unknown values count as not private.
     */
    val isPrivate: Boolean
        get() = visibility == "private"
}
