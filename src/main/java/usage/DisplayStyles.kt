package usage

import flipboard.model.FeedItem

/** The display_style value usage events report for an item: how the item is shown. */
object DisplayStyles {
    @JvmStatic
    fun getDisplayStyle(item: FeedItem): String = when {
        item.isStoryBoard() -> "storyboard"
        item.isGroup() -> "group"
        item.isVideo() -> "video"
        item.isImage() -> "image"
        item.isStatus() -> "status"
        item.isSection() -> "section"
        else -> item.type ?: "item"
    }
}
