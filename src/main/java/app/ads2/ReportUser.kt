/*
 * Sends a report about a user to the server off the main thread, then returns to the main thread
 * to tell the user. On success it shows a confirmation toast and submits a usage event recording
 * the target, the section and the reason. On any failure it shows a generic error toast and
 * submits no event.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import res.R.string as StringRes

/** Reports a user to the server. */
object ReportUser {
    /**
     * Reports [reportedUserId] (in [section], when given) for [reason]; the user sees a
     * confirmation, or an error when the server refuses.
     */
    @JvmStatic
    fun reportUser(reportedUserId: String, section: Section?, activity: FlipboardActivity, reason: String) {
        // The request runs on the io scheduler, and its results are observed on the main thread,
        // where toasts can be shown.
        FlipboardManager.instance.flapClient.client.reportUser(reportedUserId, section?.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                FollowRequests.ReportResponseCheck(response)
                ToastHelper.showMessage(activity, activity.getString(StringRes.report_user_sent))
                UsageEvent.create(UsageEvent.EventAction.report, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.target_id, reportedUserId)
                    .set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                    .set(UsageEvent.CommonEventData.type, reason)
                    .submit()
            }, {
                ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
            })
    }
}
