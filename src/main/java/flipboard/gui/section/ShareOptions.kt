package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** What a share action shares. */
object ShareOptions {
    /**
     * [item], shared from [sourceView] through the share sheet with its default title and a
     * temporary background over the screen behind it.
     */
    @JvmStatic
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    fun Item(item: FeedItem, sourceView: View): ActionSheetConfig =
        ActionSheetConfig.ItemActionSheetConfig(item, useTemporaryBackground = true)
}
