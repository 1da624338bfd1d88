/*
 * A header row in a list, holding only the title text.
 */
package flipboard.activities

class HeaderListItem(val title: String) : ListItem(ListItemViewType.HEADER)
