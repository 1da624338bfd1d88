/*
 * Turns a tapped item action into a call on the matching app service, choosing the call from the
 * subtype of the info object passed with it. FeedItemNavContext supplies the inputs shared by
 * these calls: the activity, section, navFrom, filter and promoted flag. The info object supplies
 * the item or section and the views involved. createActionHandler and handleAction return a
 * callback for the core actions bar that fetches fresh context and info through producers on every
 * click. The class keeps no state of its own, so its methods can be called in any order.
 */
package flipboard.gui.section

import app.ads2.FollowRequests
import androidx.lifecycle.ViewModel
import app.social.CommentaryLauncher

class FeedActionsViewModel : ViewModel() {

    /**
     * Item flips carry the promoted flag and filter from the context. Section and URL flips use
     * neither, and a section flip takes its section from info rather than from the context.
     */
    fun handleFlipAction(
        context: FeedItemNavContext,
        info: PreviewItem
    ) {
        when (info) {
            is PreviewItem.FeedItemPreview -> FollowRequests.flipItem(
                context.flipboardActivity,
                info.backdropView,
                context.section,
                info.item,
                context.navFrom,
                info.topicName,
                info.previewView,
                info.highlightColorResId,
                context.isPromotedItem,
                filter = context.filter
            )
            is PreviewItem.SectionPreview -> FollowRequests.flipSection(
                context.flipboardActivity,
                info.section,
                context.navFrom,
                info.highlightColorResId
            )
            is PreviewItem.UrlPreview -> FollowRequests.flipUrl(
                context.flipboardActivity,
                info.url,
                context.section,
                context.navFrom
            )
        }
    }

    fun handleCommentAction(
        context: FeedItemNavContext,
        info: CommentOptions
    ) {
        when (info) {
            is CommentOptions.ItemCommentOptions -> {
                // When the context has no section, the tap is ignored.
                if (context.section != null) {
                    CommentaryLauncher.openCommentary(
                        context.flipboardActivity,
                        context.section,
                        info.item,
                        context.navFrom,
                        info.showKeyboard,
                        info.expandCaptionOnOpen,
                        info.magazineSectionComments,
                        context.filter
                    )
                }
            }
        }
    }

    fun handleLikeAction(
        context: FeedItemNavContext,
        info: ItemViewHolder
    ) {
        when (info) {
            is ItemViewHolder.ItemViewHolderWithItem -> {
                // Like a comment, a like needs a section. Any other holder variant falls to the
                // else branch and does nothing.
                if (context.section != null) {
                    FollowRequests.toggleLike(
                        context.flipboardActivity,
                        context.section,
                        info.item,
                        context.navFrom,
                        info.itemView,
                        context.isPromotedItem,
                        context.filter
                    )
                }
            }
            else -> {
                // No operation for other ItemViewHolder types
            }
        }
    }

    fun handleShareAction(
        context: FeedItemNavContext,
        info: ActionSheetConfig
    ) {
        // An item share takes its section and promoted flag from the context. A section share
        // takes its section from info.
        when (info) {
            is ActionSheetConfig.ItemActionSheetConfig -> FollowRequests.shareItem(
                context.flipboardActivity,
                info.item,
                context.section,
                context.navFrom,
                context.filter,
                info.sheetTitleResId,
                info.useTemporaryBackground,
                context.isPromotedItem
            )
            is ActionSheetConfig.SectionActionSheetConfig -> FollowRequests.shareSection(
                context.flipboardActivity,
                info.section,
                context.navFrom,
                context.filter,
                info.sheetTitleResId
            )
        }
    }

    fun createActionHandler(
        provideContext: () -> FeedItemNavContext,
        provideLikeInfo: () -> ItemViewHolder,
        provideCommentInfo: () -> CommentOptions,
        provideFlipInfo: () -> PreviewItem,
        provideShareInfo: () -> ActionSheetConfig
    ): (CoreActionType, Boolean) -> Unit {
        // The producers run inside the lambda, not when it is built, so each click sees the
        // current item and section. LIKE and FLIP act only when isSelected is false. For example,
        // a LIKE click that arrives with isSelected true calls nothing here. COMMENT and SHARE run
        // either way, and other action types are ignored.
        return { coreActionType: CoreActionType, isSelected: Boolean ->
            when (coreActionType) {
                CoreActionType.LIKE -> {
                    if (!isSelected) {
                        handleLikeAction(provideContext(), provideLikeInfo())
                    }
                }

                CoreActionType.COMMENT -> {
                    handleCommentAction(provideContext(), provideCommentInfo())
                }

                CoreActionType.FLIP -> {
                    if (!isSelected) {
                        handleFlipAction(provideContext(), provideFlipInfo())
                    }
                }

                CoreActionType.SHARE -> {
                    handleShareAction(provideContext(), provideShareInfo())
                }

                else -> {}
            }
        }
    }

    fun handleArticleAction(
        context: FeedItemNavContext,
        info: FlipActionBarConfig
    ) {
        when (info) {
            is FlipActionBarConfig.ItemFlipActionBarConfig -> {
                // The section is copied to a local so the null check smart-casts it for
                // showOverflowMenu. Without a section, no menu is shown.
                val section = context.section
                if (section != null) {
                    FeedItemActions.showOverflowMenu(
                        context.flipboardActivity,
                        info.anchorView,
                        info.item,
                        section,
                        info.flipUiPreviewView,
                        info.flipUiBackdropView,
                        info.itemHighlightColorResId,
                        info.showLike,
                        info.showFlip,
                        info.showShare,
                        context.isScrolling,
                        context.isPromotedItem,
                        context.filter
                    )
                }
            }
        }
    }

    /** Likes (or unlikes) the item of [params] from its menu, as the like button does. */
    fun like(context: FeedItemNavContext, params: LikeAction.Params) {
        // This goes through handleLikeAction, so the like button's section check and toggleLike
        // call apply here too.
        handleLikeAction(context, ItemViewHolder.ItemViewHolderWithItem(params.item, params.anchorView))
    }

    /** Shares the item of [params] from its menu, as the share button does. */
    fun share(context: FeedItemNavContext, params: ShareAction.Params) {
        // The item share config is built from the item alone, and the call then follows the share
        // button's item path.
        handleShareAction(context, ActionSheetConfig.ItemActionSheetConfig(params.item))
    }

    /** Opens the item of [params] on its own screen (the item's section, at the item). */
    fun openDetail(context: FeedItemNavContext, params: DetailAction.Params) {
        // Without a section there is no section id for the intent, so the method returns before
        // building it.
        val section = context.section ?: return
        val intent = app.ads2.Navigator.intentFor(
            context.flipboardActivity, params.item.id, section.remoteId, context.navFrom, false, context.filter
        )
        // The promoted flag is added as an extra because it is not among intentFor's arguments.
        intent.putExtra("extra_item_promoted", context.isPromotedItem)
        // The item and section are passed along with the intent, together with a fixed request
        // code for the result.
        app.ads2.Navigator.startForResult(context.flipboardActivity, params.item, section, intent, 20034)
    }

    /**
     * The handler of the core action buttons of an item (see [createActionHandler]): the
     * producers are called on each click, so every action sees the current item and section.
     */
    fun handleAction(
        navContextProducer: () -> FeedItemNavContext,
        previewItemProducer: () -> ItemViewHolder,
        commentOptionsProducer: () -> CommentOptions,
        previewItemTitleProducer: () -> PreviewItem,
        itemActionSheetProducer: () -> ActionSheetConfig
    ): (CoreActionType, Boolean) -> Unit = createActionHandler(
        navContextProducer,
        previewItemProducer,
        commentOptionsProducer,
        previewItemTitleProducer,
        itemActionSheetProducer
    )

    /** Opens the item's actions as its comments screen shows them (see [handleCommentAction]). */
    fun handleFlipAction(context: FeedItemNavContext, info: CommentOptions) {
        // This overload differs from the PreviewItem one only by parameter type, so a
        // CommentOptions argument goes down the comment path, not a flip.
        handleCommentAction(context, info)
    }

    /** Shows the details sheet of [args]'s section on the screen of [context]. */
    fun showDetails(context: ActionContext, args: DetailsSheet.Args) {
        // Both sheet methods simply forward to the sheet's show, and they take an ActionContext
        // rather than a FeedItemNavContext.
        DetailsSheet.show(context, args)
    }

    /** Shows the sheet about the author of [args]'s section on the screen of [context]. */
    fun showAuthor(context: ActionContext, args: AuthorSheet.Args) {
        AuthorSheet.show(context, args)
    }
}
