/*
 * Generic response whose ResultList payload sits under "result", beside inherited status fields.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FlapListResponse<T>(
    @SerialName("result")
    val result: ResultList<T>
) : FlapResult()
