/*
 * Base type for list rows; viewType tells the list how to render each row.
 */
package flipboard.activities

sealed class ListItem(
        val viewType: ListItemViewType
)
