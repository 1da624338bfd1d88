package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/**
 * The fields of a new issue. Null lists are left out of the request.
 */
data class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    @SerializedName("issuetype") val issueType: Field,
    val reporter: Field,
    val summary: String,
    val description: String
)
