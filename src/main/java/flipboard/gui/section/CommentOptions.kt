package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Options passed when comments are opened. Every flag defaults to false on the item variant.
 */
sealed class CommentOptions(val showKeyboard: Boolean, val expandCaptionOnOpen: Boolean, val isMagazineSectionComments: Boolean) {
    class ItemCommentOptions @JvmOverloads constructor(val item: FeedItem, showKeyboard: Boolean = false, expandCaptionOnOpen: Boolean = false, isMagazineSectionComments: Boolean = false) : CommentOptions(showKeyboard, expandCaptionOnOpen, isMagazineSectionComments)
}
