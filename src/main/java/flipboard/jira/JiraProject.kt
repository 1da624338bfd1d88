/*
 * Areas an issue can be filed under. CONTENT and ACCOUNTS share one project id, and ACCOUNTS
 * differs only by its component.
 */
package flipboard.jira

/**
 * The areas an issue can be filed under: the tracker project id and, for areas that are one
 * component of a shared project, the component id.
 */
enum class JiraProject(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("App (client)", "10100", null),
    CONTENT("Content and feeds", "10200", null),
    ADS("Ads", "10300", null),
    ACCOUNTS("Accounts and sign-in", "10200", "10210"),
    PRODUCT("Product ideas", "13570", null)
}
