package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * A mention in a comment: the part of the text from [startIndex], [length] characters long, that
 * links to the user [userid] (type "user") or the section [sectionid] (type "section").
 */
@Serializable
data class MentionLink(
    val type: String? = null,
    val userid: String? = null,
    val sectionid: String? = null,
    val startIndex: Int = 0,
    val length: Int = 0,
)
