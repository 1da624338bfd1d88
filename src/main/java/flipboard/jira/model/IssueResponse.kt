package flipboard.jira.model

/**
 * Answer to an issue-create request: the new issue's id, its key (such as "AND-123") and the
 * address of the issue in the tracker's API.
 */
data class IssueResponse(
    val id: String,
    val key: String,
    val self: String?
)
