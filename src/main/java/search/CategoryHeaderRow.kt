package search

/**
 * The title above the results of one category; [isGroupHeader] marks the title of a group of
 * categories (a social service above its sub-categories), shown larger.
 */
class CategoryHeaderRow(val title: String, val isGroupHeader: Boolean) : SearchRow(TYPE_HEADER)
