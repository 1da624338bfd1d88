package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * A link to a section as the server sends it inside an item (an author, a magazine, a topic...).
 * Every field may be absent; a link without a sectionID can't be opened.
 */
@Serializable
data class SectionLink(
    val sectionID: String? = null,
    val sectionTitle: String? = null,
    val sectionDescription: String? = null,
    val rssURL: String? = null,
    val sectionImageURL: String? = null,
    val sectionImage: Image? = null,
    val sectionSourceDisplayName: String? = null,
    val sectionShortTitle: String? = null,
    val targetURL: String? = null,
    val contextID: String? = null,
    val isFlippable: Boolean = false,
    val linkProviderIcon: String? = null,
    val tags: List<String>? = null,
)
