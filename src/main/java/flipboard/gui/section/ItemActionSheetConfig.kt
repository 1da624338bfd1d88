package flipboard.gui.section

import flipboard.model.FeedItem

/** The share sheet of an item, with the default title (see [ActionSheetConfig.ItemActionSheetConfig]). */
object ItemActionSheetConfig {
    /** The share sheet of [item]. */
    @JvmStatic
    @Suppress("FunctionName")
    fun Item(item: FeedItem): ActionSheetConfig = ActionSheetConfig.ItemActionSheetConfig(item)
}
