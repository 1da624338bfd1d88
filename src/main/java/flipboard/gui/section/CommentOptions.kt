package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Options passed when comments are opened. Every flag defaults to false on the item variant.
 */
sealed class CommentOptions(val showKeyboard: Boolean, val expandCaptionOnOpen: Boolean, val isMagazineSectionComments: Boolean) {
    /** Whether the comments are those of a magazine section (same as [isMagazineSectionComments]). */
    val magazineSectionComments: Boolean
        get() = isMagazineSectionComments

    class ItemCommentOptions @JvmOverloads constructor(
        val item: FeedItem,
        showKeyboard: Boolean = false,
        expandCaptionOnOpen: Boolean = false,
        isMagazineSectionComments: Boolean = false,
        /** Whether every commenter of the item is listed, not only the ones the user follows. */
        val showCommentorAll: Boolean = false,
    ) : CommentOptions(showKeyboard, expandCaptionOnOpen, isMagazineSectionComments)

    companion object {
        /**
         * The options that open the comments of [item]; opened from its detail page
         * ([isDetailPage]) the caption shows expanded.
         */
        @JvmStatic
        fun Item(item: FeedItem, isDetailPage: Boolean = false): CommentOptions =
            ItemCommentOptions(item, expandCaptionOnOpen = isDetailPage)
    }
}
