package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * An image as the server sends it: the original and its scaled variants, the original's size, and
 * its hints ("domcolor ...", "focus x y", "graphic", "nocrop", "still"...), comma separated.
 */
@Serializable
data class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val originalWidth: Int = 0,
    val originalHeight: Int = 0,
    val originalHints: String? = null,
    val attribution: String? = null,
    val canSaveImage: Boolean = true,
)
