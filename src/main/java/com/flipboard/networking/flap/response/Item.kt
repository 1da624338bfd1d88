package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * One commentary entry (a comment, a like, a share...) as the server sends it. Items that referred
 * the reader to this one come nested in [referredByItems]. Missing keys keep their defaults.
 */
@Serializable
data class Item(
    val id: String = "",
    val type: String? = null,
    val text: String? = null,
    val dateCreated: Long = 0L,
    val authorDisplayName: String? = null,
    val authorUsername: String? = null,
    val authorDescription: String? = null,
    val authorImage: Image? = null,
    val count: Int = 0,
    val referredByItems: List<Item>? = null,
    val userid: String? = null,
    val sectionLinks: List<SectionLink>? = null,
    val sourceURL: String? = null,
    val hidden: Boolean? = null,
    val isPrivate: Boolean? = null,
    /** Whether the user may delete this comment (their own). */
    val canDelete: Boolean? = null,
)
