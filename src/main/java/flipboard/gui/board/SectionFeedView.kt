/*
 * Defines what a section feed page must do: refresh state, lifecycle calls, scrolling and access
 * to its items. It also holds a shared helper that offers a "return to top" undo after a jump to
 * the top. A setting picks how the offer is shown: a local snackbar that logs its own enter and
 * exit usage events, or a user-comm message. On undo, both paths scroll back to the saved first
 * row. Only the local snackbar is returned, so only then can the caller dismiss it later.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.setting
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActivityContextHelper
import app.ads2.UserCommsManager
import qh.R.string as StringRes

interface SectionFeedView {
    val originalSection: Section
    val savedState: Bundle?
    val isEnabled: Boolean
    val isAtTop: Boolean

    fun setRefreshing2(refreshing: Boolean, animate: Boolean)
    fun setNavFromBackground()
    fun onCreate(savedState: Bundle?)
    fun onDestroy()
    /**
     * Callers may omit showUndo, and then an undo offer is made by default.
     */
    fun returnToTopOfFeed(showUndo: Boolean = true)
    fun scrollToPosition(position: Int)
    fun getFeedItems(): List<FeedItem?>?

    /**
     * Drops a refresh this page scheduled for later (for example one planned while the app was in
     * the background). Pages that schedule no delayed refresh have nothing to drop.
     */
    fun cancelPendingDelayedRefresh() {}

    object SectionFeedViewDefaults {
        fun showReturnToTopSnackbar(feedView: SectionFeedView, view: View, firstItem: Int): Snackbar? {
            // No offer is made unless the user was at least undoScrollToTopThreshold rows down.
            // For example, with a threshold of 5 and firstItem 3, this returns null.
            if (firstItem >= setting.undoScrollToTopThreshold) {
                if (setting.disableUserCommsApi) {
                    // The callback and the action both capture undoClicked and startTime, so the
                    // exit event can record acceptance and how long the snackbar was up.
                    var undoClicked = false
                    val startTime = System.currentTimeMillis()
                    // The snackbar shows for 3500 ms. onDismissed fires on any dismissal,
                    // including timeout, swipe or the undo action, so exactly one exit event
                    // follows each show.
                    val snackbar = Snackbar.make(view, StringRes.returnToTop, 3500).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            super.onDismissed(transientBottomBar, event)
                            val exitSnackbar = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                            exitSnackbar.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                            exitSnackbar.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                            exitSnackbar.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                            // target_id is set to accept only when the undo action led to the
                            // dismissal; otherwise it stays unset.
                            if (undoClicked) {
                                exitSnackbar.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                            }
                            exitSnackbar.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                            exitSnackbar.submit()
                        }
                    }) as Snackbar
                    snackbar.setAction(StringRes.undo) {
                        undoClicked = true
                        feedView.scrollToPosition(firstItem)
                        snackbar.dismiss()
                    }
                    snackbar.show()
                    val enterSnackbar = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                    enterSnackbar.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    enterSnackbar.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                    enterSnackbar.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                    enterSnackbar.submit()
                    return snackbar
                } else {
                    // The user-comm manager shows this message itself, so this path falls through
                    // to return null and the caller holds no snackbar.
                    UserCommsManager.showUserComm(
                            ActivityContextHelper.findActivity(view), "continue_where_you_left_off_snackbar",
                            undoAction = { _, _ -> feedView.scrollToPosition(firstItem) }
                    )
                }
            }
            return null
        }
    }
}
