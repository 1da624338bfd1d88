package flipboard.jira.model

/**
 * A reference to another tracker object (project, component, issue type, user) by its id, as the
 * issue tracker expects it inside an issue's fields.
 */
data class Field(val id: String)
