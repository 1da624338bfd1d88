/*
 * Renders a join/leave toggle for one community section and routes taps to sign-in, a leave
 * confirmation or the join sheet. The inflated button is painted from section.meta.isMember, and
 * every path that changes membership writes that flag first and then repaints through
 * applyMembership, so flag and button stay in step. A successful login re-derives membership from
 * the user's community list. Leaving calls the community service, and joins made through
 * JoinGroupPrompts come back as Section SaveRequested events that the button hears while attached
 * to a window. Usage events log the leave dialog's display, its button taps and the leave outcome.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogBuilder
import dialogs.BaseDialogAction
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.BasicUserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import util.StringFormatter
import extensions.observeOnMain
import app.events.DefaultObserver
import app.ads2.SignIn
import util.bindTo
import qh.R.drawable as DrawableRes
import qh.R.layout as LayoutRes
import qh.R.string as StringRes
import io.reactivex.schedulers.Schedulers
import app.login.LoginResult

class GroupJoinButton(
    private val flipboardActivity: FlipboardActivity,
    section: Section,
    private val navFrom: String
) {

    /**
     * Inflated with no parent, so the owner must add this view to its layout.
     */
    val joinButton: TextView = LayoutInflater.from(flipboardActivity).inflate(LayoutRes.group_join_button, null) as TextView

    init {
        // Paints the initial state before any click or event can change it.
        applyMembership(section.meta.isMember)

        joinButton.setOnClickListener {
            // Sign-in takes priority over both membership branches, whatever isMember currently
            // says.
            if (SignIn.hasPendingSignIn()) {
                // Signing in first; membership is refreshed from the user's communities afterwards.
                AccountLoginActivity.startForResult(
                    flipboardActivity,
                    usageTag = "group",
                    shouldReturnAccount = false,
                    requestCode = 1337
                ) { loginResult: LoginResult ->
                    if (loginResult.signUpOrLoginCompleted) {
                        // The button and section.meta are both updated, so the next tap branches
                        // on the refreshed flag. Nothing happens if login was not
                        // completed.
                        FlipboardManager.instance.getApiClient().getCommunities().observeOnMain()
                            .doOnNext { communities ->
                                val isMember = communities.any {
                                    // Matches on magazineTarget, falling back to joinTarget only
                                    // when magazineTarget is null; an empty community list yields
                                    // false.
                                    it.magazineTarget == (section.meta.magazineTarget ?: section.meta.joinTarget)
                                }
                                section.meta.isMember = isMember
                                applyMembership(isMember = isMember)
                            }
                            .subscribe(DefaultObserver<List<Magazine>>())
                    }
                }
            } else if (section.meta.isMember) {
                showLeaveDialog(section = section)
            } else {
                showJoinSheet(section = section)
            }
        }

        // Each attach opens a new subscription, and the detach callback does nothing, so the
        // subscription's lifetime rests on bindTo(joinButton).
        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                Section.eventBus.events()
                    .bindTo(joinButton)
                    .observeOnMain()
                    .filter { sectionEvent ->
                        sectionEvent is Section.SectionEvent.SaveRequested && sectionEvent.section.isSameSection(section)
                    }
                    .doOnNext {
                        // Only SaveRequested events for this same section get through.
                        // JoinGroupPrompts.showJoinSheet sets isMember to true before posting, so
                        // the flag read here is already updated.
                        applyMembership(section.meta.isMember)
                    }
                    .subscribe(DefaultObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    private fun showJoinSheet(section: Section) {
        JoinGroupPrompts.showJoinSheet(flipboardActivity, section, navFrom)
    }

    private fun showLeaveDialog(section: Section) {
        // The section's display title is inserted into the leave_group_message_format string.
        val leaveMessage = StringFormatter.format(
            flipboardActivity.resources.getString(StringRes.leave_group_message_format),
            section.displayTitle
        )
        val dialogBuilder = AlertDialogBuilder()
        dialogBuilder.setTitle(StringRes.leave_group_title)
        dialogBuilder.setMessage(leaveMessage)
        dialogBuilder.setNegativeButton(StringRes.cancel)
        dialogBuilder.setPositiveButton(StringRes.leave)
        dialogBuilder.setDialogListener(object : BaseDialogAction() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // Logs a tap_leave click before the network call, so it is recorded whether or not
                // leaving succeeds.
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event[UsageEvent.CommonEventData.method] = "tap_leave"
                event[UsageEvent.CommonEventData.type] = "leave_group_dialog"
                event[UsageEvent.CommonEventData.section_id] = section.remoteId
                event[UsageEvent.CommonEventData.nav_from] = navFrom
                event.submit()

                // Set only in doOnNext, so doFinally reports success as 1 only if a result
                // arrived, and 0 on error or early disposal.
                var success = false
                // Leaves by joinTarget, whereas the post-login check compares magazineTarget
                // first.
                FlipboardManager.instance.getApiClient().getCommunityService().leaveCommunity(section.meta.joinTarget)
                    .subscribeOn(Schedulers.io()).bindTo(flipboardActivity).observeOnMain()
                    .doOnNext {
                        success = true
                        // The flag is cleared before the repaint, keeping the next tap on the join
                        // branch.
                        section.meta.isMember = false
                        applyMembership(isMember = false)
                        // Broadcasts the current user's state so other listeners can react to the
                        // changed membership.
                        User2.eventBus.post(BasicUserState(FlipboardManager.instance.getCurrentUser()))
                    }
                    .doOnError { flipboardActivity.messageHelper().showError(dialogBuilder.resources.getString(StringRes.leave_group_failed)) }
                    .doFinally {
                        // doFinally runs after completion, error or disposal, so exactly one
                        // leave_group event is sent per attempt.
                        val leaveEvent = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
                        leaveEvent[UsageEvent.CommonEventData.type] = section.feedType
                        leaveEvent[UsageEvent.CommonEventData.section_id] = section.remoteId
                        leaveEvent[UsageEvent.CommonEventData.success] = if (success) 1 else 0
                        leaveEvent[UsageEvent.CommonEventData.nav_from] = navFrom
                        leaveEvent.submit()
                    }
                    .subscribe(DefaultObserver<CommunityListResult>())
            }

            override fun onNegativeButtonClicked(dialog: DialogFragment) {
                val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
                event[UsageEvent.CommonEventData.method] = "tap_cancel"
                event[UsageEvent.CommonEventData.type] = "leave_group_dialog"
                event[UsageEvent.CommonEventData.section_id] = section.remoteId
                event[UsageEvent.CommonEventData.nav_from] = navFrom
                event.submit()
            }
        })
        dialogBuilder.show(flipboardActivity, "leave_community_group")

        // The display event is submitted right after show() is called, independent of which button
        // is later pressed.
        val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = "leave_group_dialog"
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit()
    }

    /**
     * Maps membership to both the background and the label, e.g. true gives the joined background
     * and the "joined" text.
     */
    private fun applyMembership(isMember: Boolean) {
        val backgroundRes = if (isMember) DrawableRes.group_joined_background else DrawableRes.group_join_background
        joinButton.setBackgroundResource(backgroundRes)

        val labelRes = if (isMember) StringRes.joined else StringRes.join
        joinButton.setText(flipboardActivity.resources.getString(labelRes))
    }
}
