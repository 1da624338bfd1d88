/*
 * A serializable FlapResult with an optional id; action stays private.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentPostResult(
    private val action: String? = null,
    val id: String? = null
) : FlapResult()
