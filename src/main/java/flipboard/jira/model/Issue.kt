package flipboard.jira.model

/**
 * The body of an issue-create request.
 */
data class Issue(val fields: IssueFields)
