/*
 * Offers two ways for a user to join a community section: a prompt dialog and a bottom sheet. The
 * prompt's Join button opens the sheet and tags it with "join_group_prompt" as its origin, while
 * its own usage events keep the caller's navFrom. The sheet hosts a CommunityJoinView, and its
 * callback marks the section as joined and broadcasts the change on the Section and User2 event
 * buses.
 */
package app.community

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.BasicUserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import util.BrowserLauncher
import qh.R.string as StringRes

object JoinGroupPrompts {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialogBuilder = AlertDialogBuilder()
        dialogBuilder.setMessage(activity.getString(StringRes.join_group_prompt_message, section.displayTitle))
        dialogBuilder.setPositiveButton(StringRes.join)
        dialogBuilder.setNegativeButton(StringRes.maybe_later)
        dialogBuilder.setDialogListener(object : BaseDialogAction() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // The sheet is given a fixed navFrom, while the click event below still records
                // the caller's navFrom.
                showJoinSheet(dialogBuilder.context as FlipboardActivity, section, navFrom = "join_group_prompt")

                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event[UsageEvent.CommonEventData.method] = "tap_join"
                event[UsageEvent.CommonEventData.type] = "join_group_prompt"
                event[UsageEvent.CommonEventData.section_id] = section.remoteId
                event[UsageEvent.CommonEventData.nav_from] = navFrom
                event.submit()
            }

            override fun onNegativeButtonClicked(dialog: DialogFragment) {
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event[UsageEvent.CommonEventData.method] = "tap_maybe_later"
                event[UsageEvent.CommonEventData.type] = "join_group_prompt"
                event[UsageEvent.CommonEventData.section_id] = section.remoteId
                event[UsageEvent.CommonEventData.nav_from] = navFrom
                event.submit()
            }
        })
        dialogBuilder.show(activity, "join_group_prompt")

        // Logs the display as soon as show() is called.
        val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = "join_group_prompt"
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = BottomSheetDialog(activity)
        // The trailing lambda is the sheet's completion callback; it dismisses the sheet and
        // publishes membership.
        val communityJoinView = CommunityJoinView(activity, section, navFrom) {
            dialog.dismiss()
            // The flag is set before posting, so SaveRequested subscribers such as GroupJoinButton
            // read true when they repaint.
            section.meta.isMember = true
            Section.eventBus.post(Section.SectionEvent.SaveRequested(section))
            User2.eventBus.post(BasicUserState(FlipboardManager.instance.getCurrentUser()))
        }
        dialog.setContentView(communityJoinView.contentView)
        // Setting the peek height to the screen height lets the collapsed sheet show up to the
        // full screen height instead of a partial peek.
        dialog.behavior.setPeekHeight(BrowserLauncher.getScreenHeight())
        dialog.show()
    }
}
