package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** An issue as the tracker answers for it, with the fields asked for. */
data class IssueDetails(
    val key: String?,
    val fields: Fields,
) {
    /** The fields of the issue; only the attachments are asked for. */
    data class Fields(
        @SerializedName("attachment") val attachments: List<Attachment>?,
    )

    /** One file attached to the issue: its name and the address its content is downloaded from. */
    data class Attachment(
        val filename: String?,
        @SerializedName("content") val jsonUrl: String?,
    )
}
