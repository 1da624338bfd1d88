/*
 * Holds the string found under a JSON "$date" key, defaulting to empty.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FlipDate(
    @SerialName("\$date")
    val date: String? = "")
