/*
 * Issue kinds offered to the reporter, each paired with its tracker type id.
 */
package flipboard.jira

/**
 * The kinds of issue that can be filed, with the tracker's issue type ids.
 */
enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("New Feature", "2"),
    TASK("Task", "3")
}
