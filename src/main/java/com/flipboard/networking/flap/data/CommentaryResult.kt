/*
 * Serializable result holding an optional list of commentary items; a missing list decodes as
 * null.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentaryResult(
    val items: List<CommentaryResultItem>? = null
) : FlapResult()
