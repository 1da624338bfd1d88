/*
 * Generic wrapper for a decoded list of results, and it can only be serialized when T is
 * serializable too.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
public data class ResultList<T>(val results: List<T>)
