/*
 * Describes an action sheet for either a feed item or a section. Both carry a title string
 * resource and a temporary-background flag, which default to the default title and true.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import resources.R

sealed class ActionSheetConfig(
    val sheetTitleResId: Int,
    val useTemporaryBackground: Boolean
) {
    class ItemActionSheetConfig(
        val item: FeedItem,
        sheetTitleResId: Int = R.string.action_sheet_default_title,
        useTemporaryBackground: Boolean = true
    ) : ActionSheetConfig(sheetTitleResId, useTemporaryBackground) {
        /**
         * Gives callers that cannot use default arguments, such as Java code, a form that takes
         * only the item.
         */
        constructor(item: FeedItem) : this(item, R.string.action_sheet_default_title, true)
    }

    class SectionActionSheetConfig(
        val section: Section,
        sheetTitleResId: Int = R.string.action_sheet_default_title,
        useTemporaryBackground: Boolean = true
    ) : ActionSheetConfig(sheetTitleResId, useTemporaryBackground)
}
