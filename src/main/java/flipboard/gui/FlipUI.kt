/*
 * Wraps FlipComposerView with callbacks. A finished flip marks the user's magazines, shows a toast
 * and calls onDone. Making a magazine goes through the magazine menu and hands the new magazine's
 * id back to the composer.
 */
package flipboard.gui

import android.view.View
import flip.FlipComposerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.MagazineMenuActions
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R.string as StringRes

/**
 * The flip composer shown in a bottom sheet: flips [item]'s link into one of the user's
 * magazines, then calls [onDone]. Making a new magazine leaves the sheet for the magazine screen;
 * the action set with [setShowSheetAction] shows the sheet again on return.
 * [preselectedMagazineId], when given, is the magazine offered first; [fromPromotedItem] tells
 * whether the item is a promoted (ad) item.
 */
class FlipUI(
    private val activity: FlipboardActivity,
    private val section: Section?,
    private val item: FeedItem,
    private val preselectedMagazineId: String?,
    private val navFrom: String,
    private val onDone: () -> Unit,
    private val fromPromotedItem: Boolean
) {
    /**
     * Read only when the magazine screen answers, so it may be set any time before that. If it is
     * never set, the sheet is not shown again.
     */
    private var showSheetAction: (() -> Unit)? = null

    /**
     * Built on the first getView call from the item's fields; a missing source URL becomes an
     * empty string.
     */
    private val composer: FlipComposerView by lazy {
        FlipComposerView(
            activity,
            item.sourceURL ?: "",
            item.title,
            item.sourceDomain,
            item.service,
            section?.remoteId,
            onFlipped = { magazine, _ ->
                FlipboardManager.instance.user.setMagazinesDirty(false)
                ToastHelper.showMessage(activity, String.format(activity.getString(StringRes.flipped_into_format), magazine.title ?: ""))
                onDone()
            },
            onCreateMagazine = { onCreated ->
                MagazineMenuActions.showGalleNexMenu(activity, false, navFrom, preselectedMagazineId) { requestCode, _, data ->
                    showSheetAction?.invoke()
                    // Any answer shows the sheet again, but only the make-a-magazine request code
                    // passes an id on; missing result data gives the composer null.
                    if (requestCode == CREATE_MAGAZINE_REQUEST) {
                        onCreated(data?.getStringExtra("magazine_id"))
                    }
                }
            }
        )
    }

    /** The action that shows the sheet again (after the user made a magazine elsewhere). */
    fun setShowSheetAction(action: () -> Unit) {
        showSheetAction = action
    }

    /** The composer's view, to put in the sheet. */
    fun getView(): View = composer

    companion object {
        /** The request code the make-a-magazine screen answers with. */
        private const val CREATE_MAGAZINE_REQUEST = 1338
    }
}
