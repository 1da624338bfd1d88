package flipboard.service

/**
 * Names one row of the app database: the [table] it is in and its [id] column value.
 */
data class RowKey(val table: String, val id: Long)
