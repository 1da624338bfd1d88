/*
 * Shared status fields that serializable responses such as FlapListResponse inherit; each has a
 * default used when absent from the JSON.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
open class FlapResult {
    /**
     * A response that omits "success" therefore decodes as unsuccessful.
     */
    @SerialName("success")
    var isSuccess = false

    @SerialName("code")
    var code = 0

    @SerialName("message")
    var message: String? = null

    @SerialName("time")
    var time: Long = 0

    @SerialName("errorcode")
    var errorcode = 0

    @SerialName("errormessage")
    var errormessage: String? = null

    @SerialName("displaymessage")
    var displayMessage: String? = null
}
