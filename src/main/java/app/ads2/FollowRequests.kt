/*
 * Gathers the item actions of the feed screens: nested listener and callback classes, and in the
 * companion the actions themselves, which flip items, sections and links into magazines, like,
 * share through the system share sheet, edit magazines, delete comments and report. Most actions
 * read the FlipboardManager.instance singleton for the user and the flap client, send one request
 * on the io scheduler or an IO coroutine, and answer with a toast, a user event bus post or a
 * callback. Dialog actions work in two steps: a builder attaches a BaseDialogAction subclass, and
 * only its button handler sends the request. The bottom-sheet classes share one sliding view and
 * its background: the slide transformer moves, scales and fades it while the sheet opens, and the
 * dismiss and state listeners put it back and then unregister themselves. All three shareItem
 * overloads build their send intent through itemShareIntent, the seven-argument one by calling the
 * four-argument one.
 */
package app.ads2

import android.animation.ArgbEvaluator
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import app.events.DefaultObserver
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.data.models.Magazine
import com.google.android.material.snackbar.Snackbar
import dialogs.BaseDialogAction
import flip.dialog.FlipComposeListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.gui.board.MagazineMenuActions
import flipboard.gui.board.MagazineUsageHelper
import flipboard.io.RecentMagazines as CoreActionType
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.utils.ConversionHelper
import flipboard.service.AdService
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2
import flipboard.toolbox.usage.UsageEvent
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.flipboard.bottomsheet.ViewTransformer
import kotlin.jvm.internal.Ref
import res.R.string as StringRes
import utils.beam
import utils.releaseBottomSheet
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import kotlinx.coroutines.launch

class FollowRequests {
    /**
     * Check step for a report response: it returns nothing when the server reports success and
     * throws otherwise, so a refused report reaches the caller's stream as an error rather than as
     * an ordinary value.
     */
    object ReportResponseCheck : (FlipboardBaseResponse) -> Unit {
        override fun invoke(response: FlipboardBaseResponse) {
            if (!response.success) {
                throw RuntimeException("Report user failed!")
            }
        }
    }

    /**
     * Confirm-dialog action for reporting a user; the report is sent only when the positive button
     * is pressed, and the other buttons do nothing here.
     */
    class ReportConfirmListener(
        private val reportedUserId: String,
        private val section: Section?,
        private val activity: FlipboardActivity,
        private val reason: String,
    ) : BaseDialogAction() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            ReportUser.reportUser(reportedUserId, section, activity, reason)
        }
    }

    /**
     * Sheet state listener that releases the activity's bottom sheet whenever the sheet leaves the
     * expanded state. Once the sheet is hidden, it also puts the sliding view's saved background
     * back.
     */
    class BottomSheetExpandListener(
        private val activity: FlipboardActivity,
        private val slidingView: View,
        private val background: Drawable?,
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            // This test is true for every state but EXPANDED, peeked and hidden included, so the
            // release can run more than once for a single sheet.
            if (state != BottomSheetLayout.State.EXPANDED) {
                releaseBottomSheet(activity.bottomSheetLayout)
            }
            if (state == BottomSheetLayout.State.HIDDEN) {
                // Unregistering on HIDDEN makes the listener act for one showing of the sheet
                // only; a second showing needs a new listener.
                activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                slidingView.background = background
            }
        }
    }

    /**
     * Adapts a no-argument action to a result callback; the result itself is ignored, so the
     * action runs for any result it receives.
     */
    class ResultSuccessCallback(
        private val onSuccess: () -> Unit,
    ) : (FlapObjectResult<*>) -> Unit {
        override fun invoke(result: FlapObjectResult<*>) = onSuccess()
    }

    /**
     * Callback that receives a pair whose second value is the URL to share. It turns the section
     * into a feed link carrying that URL and hands it to the seven-argument shareItem, with
     * sourceName as navFrom and no filter.
     */
    class SectionLinkCallback(
        private val section: Section,
        private val activity: FlipboardActivity,
        private val sourceName: String,
        private val feedType: Int,
    ) : (Pair<String, String>) -> Unit {
        override fun invoke(pair: Pair<String, String>) {
            val sourceUrl = pair.second
            // A new link is built on every call, so setting sourceURL below never alters the
            // section itself.
            val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection)
            link.sourceURL = sourceUrl
            shareItem(activity, activity.sourceScreen, section, FeedItem(link), sourceName, null, feedType = feedType)
        }
    }

    /**
     * Sheet state listener that, once the sheet is hidden, optionally restores the content view's
     * saved background and then unregisters itself. Other states are ignored.
     */
    class BackgroundRestoreListener(
        private val restoreBackground: Boolean,
        private val activity: FlipboardActivity,
        private val background: Drawable?,
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            if (state == BottomSheetLayout.State.HIDDEN) {
                if (restoreBackground) {
                    activity.contentView.background = background
                }
                activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            }
        }
    }

    /**
     * Adapts a no-argument action to an error callback; the throwable is dropped, so every error
     * leads to the same action.
     */
    class ResultErrorCallback(
        private val onError: () -> Unit,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = onError()
    }

    /**
     * Routes a tap on a dialog list row to the listener at the same index. The list order must
     * match the order of the rows, and a row index past the end of the list throws
     * IndexOutOfBoundsException.
     */
    class DialogClickDispatcher(
        private val listeners: ArrayList<DialogInterface.OnClickListener>,
    ) : BaseDialogAction() {
        override fun onListItemClicked(dialog: DialogFragment, which: Int) {
            listeners[which].onClick(dialog.dialog, which)
        }
    }

    /**
     * Bottom-sheet transformer that animates the view behind the sheet as the sheet is dragged
     * open. The view is shifted by up to translateX and translateY, shrunk from 1 to startScale
     * and faded through fadingViews, while the background colour blends from fromColor to toColor.
     */
    class BottomSheetSlideCallback(
        private val startScale: Float,
        private val slidingView: View,
        private val translateX: Float,
        private val translateY: Float,
        private val fadingViews: List<View>,
        private val background: ColorDrawable,
        private val evaluator: ArgbEvaluator,
        private val fromColor: Int,
        private val toColor: Int,
    ) : ViewTransformer {
        override fun getDimAlpha(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View): Float {
            // Dimming starts only above the peeked height and grows linearly to the full parent
            // height. Example: with a height of 1000, peeked at 400 and translation at 700, the
            // fraction is 300 / 600 = 0.5, giving an alpha of 0.35. The dim is capped at 0.7.
            val fraction = Math.max(translation - peekedTranslation, 0f) / (parent.height - peekedTranslation)
            return fraction * 0.7f
        }

        override fun transformView(translation: Float, peekedTranslation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
            // The fraction reaches 1 at maxTranslation and is clamped there. A translation of 0
            // with a maxTranslation of 0 gives 0/0, which is NaN.
            val fraction = Math.min(translation / maxTranslation, 1f)
            // Linear from 1 at fraction 0 to startScale at fraction 1. Example: a startScale of
            // 0.9 at fraction 0.5 gives 1 - 0.1 * 0.5 = 0.95.
            var scale = 1 - (1 - startScale) * fraction
            // A NaN or infinite scale would break view drawing, so the scale falls back to the
            // natural size.
            if (scale.isNaN() || scale.isInfinite()) {
                scale = 1f
            }
            slidingView.translationX = translateX * fraction
            slidingView.translationY = translateY * fraction
            slidingView.scaleX = scale
            slidingView.scaleY = scale
            // The faded views go fully transparent once the sheet is fully open (fraction 1).
            fadingViews.forEach { it.alpha = 1 - fraction }
            // ArgbEvaluator blends each colour channel separately and returns a boxed Int, hence
            // the cast.
            background.color = evaluator.evaluate(fraction, fromColor, toColor) as Int
        }
    }

    /**
     * Confirm-dialog action that subscribes to the given request observable only when the positive
     * button is pressed, using DefaultObserver. No other button subscribes.
     */
    class ResultDismissListener(
        private val observable: Observable<FlapObjectResult<*>>,
    ) : BaseDialogAction() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            observable.subscribe(DefaultObserver())
        }
    }

    /**
     * Listener of the flip composer. It records each magazine that was flipped into, refreshes
     * that magazine's feed when the user has it as a section, logs usage and shows a toast. The
     * flip metric of a promoted item is tracked once per post.
     */
    class MagazinePostListener(
        private val activity: FlipboardActivity,
        private val sourceTag: String?,
        private val sourceDetail: String?,
        private val item: FeedItem,
        private val isPublic: Boolean,
        private val section: Section?,
        private val filter: UsageEvent.Filter?,
    ) : FlipComposeListener {
        override fun onMagazinesPosted(magazinesPosted: MutableList<Magazine>, wasFlipped: Boolean, position: Int) {
            // Everything inside this loop runs once per magazine, so flipping into three magazines
            // gives three usage events and three toasts.
            magazinesPosted.forEach { result ->
                CoreActionType.record(result.magazineTarget)
                // findSection gives null for magazines the user has no section for; those are not
                // refreshed, but they are still marked changed and logged.
                val magSection = FlipboardManager.instance.user.findSection(result.remoteId)
                if (magSection != null) {
                    FeedUpdater.updateFeed(magSection, false, false)
                }
                FlipboardManager.instance.user.markMagazinesChanged(true)
                MagazineUsageHelper.createUsageEvent(result, isPublic, section, item, sourceTag, filter, wasFlipped, position).submit(true)
                val format = String.format(activity.getString(StringRes.flipped_into_format), result.title)
                ToastHelper.showMessage(activity, format)
            }

            // This runs once per callback, outside the loop, and it runs even when magazinesPosted
            // is empty. Nothing is tracked unless the item carries both a flint ad and metric
            // values.
            item.flintAd?.let { flintAd ->
                flintAd.metricValues?.let {
                    AdService.trackMetric(it.flip, flintAd, true, false)
                }
            }
        }

        override fun onDismissed() {}

        /**
         * Opens the GalleNex menu from the composer. sourceTag may be null, in which case an empty
         * string is passed instead.
         */
        override fun onGalleNex(onCreatedCallback: (String?) -> Unit) {
            MagazineMenuActions.showGalleNexMenu(activity, false, sourceTag.orEmpty(), sourceDetail) { requestCode, _, data ->
                // 1338 is the request code of the create-magazine screen
                if (requestCode == 1338) {
                    // A null intent (no magazine was created) passes a null id to the callback.
                    onCreatedCallback(data?.getStringExtra("magazine_id"))
                }
            }
        }
    }

    /**
     * Check step for a string result: it passes the result through unchanged on success and throws
     * otherwise, so a refused call turns into a stream error.
     */
    object SuccessResultCheck : (FlapObjectResult<String>) -> FlapObjectResult<String> {
        override fun invoke(result: FlapObjectResult<String>): FlapObjectResult<String> {
            if (!result.success) {
                throw RuntimeException("Flap returned false")
            }
            return result
        }
    }

    /**
     * Error callback that ignores the throwable and always shows the report-to-file failure toast.
     */
    class ErrorToastHandlerAlt(
        private val activity: FlipboardActivity,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = ToastHelper.showError(activity, activity.getString(StringRes.reporting_share_to_file_failed))
    }

    /**
     * Dismiss listener that undoes the slide animation once the sheet is gone. It does this in
     * three steps: it moves the sliding view back to the activity's content view when the two
     * differ, resets the faded views, and clears the sheet's dim background.
     */
    class BottomSheetHideCallback(
        private val activity: FlipboardActivity,
        private val slidingView: View,
        private val views: List<View>,
    ) : OnSheetDismissedListener {
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            // This is an identity check, so the move happens only when the sliding view is a
            // different object from contentView.
            if (activity.contentView !== slidingView) {
                slidingView.beam(activity.contentView, true)
            }

            views.forEach {
                // The layer type is reset to none, and alpha goes back to 1 after the fade that
                // BottomSheetSlideCallback applied.
                it.setLayerType(View.LAYER_TYPE_NONE, null)
                it.alpha = 1f
            }
            bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
            // Unregistering means this callback runs only for the first dismissal after it was
            // added.
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    class ShareRunnable(
        private val activity: FlipboardActivity,
        private val shareKey: String,
        private val item: FeedItem,
    ) : () -> Unit {
        /**
         * The share tracker is told about the share before the item is marked shared; the two
         * steps are independent of the share's outcome.
         */
        override fun invoke() {
            activity.shareTracker.onShared(shareKey)
            item.setShared()
        }
    }

    /**
     * Error callback that ignores the throwable and always shows the generic short error toast.
     */
    class ErrorToastHandler(
        private val activity: FlipboardActivity,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
    }

    class ShareConfirmListener(
        private val commentary: Commentary?,
        private val section: Section?,
        private val item: FeedItem,
        private val view: View,
        private val callback: ShareCompleteCallback,
    ) : BaseDialogAction() {
        /**
         * The positive button deletes the comment through deleteComment and calls callback.onDone
         * straight away, without waiting for the server. deleteComment returns early when the
         * comment or item id is missing.
         */
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            FollowRequests.deleteComment(commentary, section, item, view)
            callback.onDone()
        }
    }

    /**
     * Error callback that ignores the throwable and always shows the publisher-report failure
     * toast.
     */
    class ReportErrorToast(
        private val activity: FlipboardActivity,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = ToastHelper.showError(activity, activity.resources.getString(StringRes.reporting_publisher_failed))
    }

    /**
     * Snackbar callback that logs one exit usage event when the like-feedback snackbar goes away,
     * including how long it was shown. The accept flag is shared with the code that shows the
     * snackbar.
     */
    class LikeSnackbarCallback(
        private val startTime: Long,
        private val accepted: Ref.BooleanRef,
    ) : Snackbar.Callback() {
        override fun onDismissed(snackbar: Snackbar?, dismissEvent: Int) {
            super.onDismissed(snackbar, dismissEvent)
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
                set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                // read when dismissed, so a later accept still counts
                if (accepted.element) {
                    set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.accept)
                }
            }.submit()
        }
    }

    /**
     * Dialog action behind showReportDialog. The positive button may hide the item, then posts a
     * FLAGGED_ITEM event, sends the flag request and runs onConfirmClick. The negative button and
     * cancelling both run onCancelClick.
     */
    class FlagDialogListener(
        private val hideOnFlag: Boolean,
        private val item: FeedItem,
        private val section: Section,
        private val reportType: String,
        private val onConfirmClick: View.OnClickListener?,
        private val onCancelClick: View.OnClickListener?,
    ) : BaseDialogAction() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // hideOnFlag receives isReport from showReportDialog, so the item is hidden only when
            // the report type is "reportItem".
            if (hideOnFlag) {
                FlipboardManager.instance.user.hideItem(item)
            }

            FlipboardManager.instance.user.eventBus.post(flipboard.service.User.UserEvent(flipboard.service.User.EventType.FLAGGED_ITEM, item))

            // The item can name its own section to report; when it does not, the section it is
            // shown in is used instead.
            val targetId = item.getSectionIdToReportWhenFlagged() ?: section.remoteId
            val activityId = item.socialActivityId
            // Section covers are flagged as a whole section. All other items are flagged by their
            // social activity id and source URL.
            val request = if (item.isSectionCover) {
                FlipboardManager.instance.flapClient.api.flagSection(targetId, reportType)
            } else {
                // Posts in community sections are always reported under "reportGroupPost",
                // whatever reportType was given.
                val reason = when (section.isCommunity()) {
                    true -> "reportGroupPost"
                    false -> reportType
                }
                FlipboardManager.instance.flapClient.api.flagItem(activityId, targetId, item.sourceURL, reason, null, null)
            }
            // There is no observeOn here, so the doOnNext and doOnError logging runs on the io
            // thread. Only logging happens there.
            request.subscribeOn(Schedulers.io())
                .doOnNext { result: FlipboardBaseResponse ->
                    when (result.success) {
                        true -> {
                            // The tag is the plain app tag for the main logger, and otherwise the
                            // app tag followed by ": " and the logger's name. For example, this
                            // logger gives "<tag>: follow_requests".
                            val logger = FollowRequests.log
                            if (logger.isEnabled) {
                                Log.i(
                                    if (logger === AppLogger.main) AppLogger.tag else AppLogger.tag + ": " + logger.name,
                                    "successfully flagged item $activityId",
                                )
                            }
                        }
                        false -> {
                            if (AppLogger.main.isEnabled) {
                                Log.w(AppLogger.tag, "failed to flag $activityId")
                            }
                        }
                    }
                }
                .doOnError {
                    if (AppLogger.main.isEnabled) {
                        Log.w(AppLogger.tag, "failed to flag $activityId")
                    }
                }
                .subscribe(DefaultObserver())

            // The confirm action runs as soon as the request is subscribed, before the server
            // replies, so it also runs when the flag later fails.
            onConfirmClick?.onClick(null)
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            onCancelClick?.onClick(null)
        }

        override fun onDialogCancelled(dialog: DialogFragment) {
            onCancelClick?.onClick(null)
        }
    }

    /** The confirmation dialogs of the item actions. */
    object Dialogs {
        /**
         * Asks the user to confirm reporting (or, with [isReport] false, hiding) [item] of
         * [section] with [message]. On confirm the item is flagged (and hidden when reporting)
         * and [onConfirm] runs; on cancel [onCancel] runs.
         */
        @JvmStatic
        fun showReportDialog(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            message: String,
            isReport: Boolean,
            onConfirm: View.OnClickListener?,
            onCancel: View.OnClickListener?,
        ) {
            val dialog = dialogs.AlertDialogBuilder()
            dialog.setMessage(message)
            dialog.setPositiveButton(StringRes.report_button)
            dialog.setNegativeButton(android.R.string.cancel)
            // The report type is "reportItem" when isReport is true and "hideItem" otherwise; the
            // same flag also decides whether FlagDialogListener hides the item.
            dialog.setDialogListener(FlagDialogListener(isReport, item, section, if (isReport) "reportItem" else "hideItem", onConfirm, onCancel))
            activity.showDialog(dialog)
        }
    }

    /** Told whether connecting a service finished, with the service it was asked for. */
    interface ConfigCallback {
        /**
         * finished is true only when the login screen ends with RESULT_OK. A cancelled or failed
         * login arrives as false, with the same service object.
         */
        fun handleConfigResult(finished: Boolean, service: flipboard.model.ConfigService)
    }

    companion object {
        /**
         * Connects the user's account of [service] through the service login screen; [callback]
         * hears whether the login finished.
         */
        @JvmStatic
        fun connectService(activity: FlipboardActivity, service: flipboard.model.ConfigService, callback: ConfigCallback) {
            // The login screen receives only the service id as an extra; the service object itself
            // is kept in the result lambda.
            val intent = android.content.Intent(activity, flipboard.activities.ServiceLoginActivity::class.java)
                .putExtra("service", service.id)
            // Any result code other than RESULT_OK, cancel included, is reported as not finished.
            activity.startActivityForResult(intent, REQUEST_CONNECT_SERVICE) { _, resultCode, _ ->
                callback.handleConfigResult(resultCode == android.app.Activity.RESULT_OK, service)
            }
        }

        /** Shows [message] under [title] with an [okText] button on the screen the user sees. */
        @JvmStatic
        fun showAlert(title: String?, message: String?, okText: String?) {
            // The most recent live activity that is not finishing shows the alert. When no such
            // activity exists, nothing is shown and no error is raised.
            val activity = flipboard.activities.BaseActivity.liveActivities().lastOrNull { !it.isFinishing } ?: return
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText ?: activity.getString(android.R.string.ok), null)
                .show()
        }

        /**
         * Request code sent with the service login intent; the result lambda in connectService is
         * registered under it.
         */
        private const val REQUEST_CONNECT_SERVICE = 4521

        /** The log channel of follow, share and report requests. */
        @JvmStatic
        val log: Logger = Logger.getOrCreate("follow_requests")

        /** The app's manager, by the name the request callbacks reach it under. */
        @JvmStatic
        val manager: FlipboardManager
            get() = FlipboardManager.instance

        /**
         * Shares [item] (its source URL) into [section], the feed of one of the user's service
         * accounts, through the compose endpoint; [ShareCallback] reports the outcome. [filter]
         * and [index] (the item's position in the feed it was shared from) are logged with the
         * attempt.
         */
        @JvmStatic
        fun submitShare(
            activity: FlipboardActivity,
            item: FeedItem,
            section: Section,
            navFrom: String?,
            filter: UsageEvent.Filter?,
            index: Int
        ) {
            // The config service is looked up from the section's serviceName; its id becomes the
            // target service of the post.
            val service = FlipboardManager.instance.getConfigService(section.serviceName)
            val callback = ShareCallback(item, section, service, navFrom, activity)
            log.d { "sharing ${item.id} to ${section.remoteId} (filter=$filter, index=$index)" }
            // The post carries the item title, or an empty string when the title is missing, along
            // with the item's source URL. The section's remote id is sent both as the target and
            // as the only entry of the target list.
            FlipboardManager.instance.flapClient.client
                .composePost(item.title ?: "", service.id, item.sourceURL, section.remoteId, listOf(section.remoteId), emptyList())
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.success) {
                        // On success the callback receives a one-entry map under "result", holding
                        // an empty string when the server sent no result.
                        callback.onSuccess(mapOf("result" to (response.result ?: "")))
                    } else {
                        // The failure message comes from displaymessage first, then errormessage,
                        // and finally the fixed text "share failed".
                        callback.onFailure(response.displaymessage ?: response.errormessage ?: "share failed")
                    }
                }, { error -> callback.onFailure(error.message ?: error.toString()) })
        }

        /**
         * Opens [item], an album (a gallery), as a feed of its pictures: a single-item section
         * showing the album's items, opened from [navFrom].
         */
        @JvmStatic
        fun openAlbum(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
            // The section is looked up among the user's own sections; an album from a section the
            // user does not have still opens, using the id stored on the item.
            val section = item.section?.remoteid?.let { FlipboardManager.instance.user.findSection(it) }
            val children = item.items
            // An album without child items, or with no section id at all, opens on the web
            // instead.
            if (children.isNullOrEmpty()) {
                viewOnWeb(activity, item)
                return
            }
            val sectionId = section?.remoteId ?: item.section?.remoteid
            if (sectionId == null) {
                viewOnWeb(activity, item)
                return
            }
            // The intent carries only the item id and the section id, so the item is put into
            // FeedItemCache under that section id before the intent is built.
            flipboard.service.FeedItemCache.putItemById(sectionId, item)
            val intent = Navigator.intentFor(activity, item.id, sectionId, navFrom, false, null)
            activity.startActivity(intent)
        }

        /**
         * Opens the flip composer for [item] (seen in [section], when any): the user picks a
         * magazine, adds a caption, and the item is flipped there. [backdropView], [previewView]
         * and [highlightColorResId] describe where the flip started on screen; [topicName] and
         * [navFrom] tell where it came from, [isPromoted] whether the item is promoted.
         */
        @JvmStatic
        fun flipItem(
            activity: FlipboardActivity,
            backdropView: View?,
            section: Section?,
            item: FeedItem,
            navFrom: String,
            topicName: String?,
            previewView: View?,
            highlightColorResId: Int,
            isPromoted: Boolean,
            filter: UsageEvent.Filter? = null,
        ) {
            val url = item.sourceURL
            // A flip needs a URL, so an item with a null or blank source URL gets an error toast
            // and no composer.
            if (url.isNullOrBlank()) {
                ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
                return
            }
            log.d { "flip ${item.id} from $navFrom (topic=$topicName, promoted=$isPromoted, highlight=$highlightColorResId, preview=${previewView != null}, backdrop=${backdropView != null})" }
            // A null section counts as public, because isPrivate defaults to false. The composer
            // listener receives navFrom as its source tag and topicName as its source detail.
            val listener = MagazinePostListener(activity, navFrom, topicName, item, !(section?.isPrivate ?: false), section, filter)
            val dialog = flip.FlipDialog.createWithArguments(
                url,
                listener,
                imageUrl = item.image?.largestAvailableUrl,
                title = item.title,
                authorDisplayName = item.authorDisplayName,
                sectionId = section?.remoteId,
                type = item.type,
                plainText = item.plainText,
                socialActivityId = item.socialActivityId,
                service = item.service,
                dateCreated = item.dateCreated
            )
            activity.showDialog(dialog)
        }

        /** Opens the flip composer for the link of [section], to flip the section into a magazine. */
        @JvmStatic
        fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String, highlightColorResId: Int) {
            // The section is turned into a feed link item so that it can go through flipItem like
            // any other item.
            val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection)
            val item = FeedItem(link)
            // The URL comes from the link first and from the section's metadata second.
            val url = item.sourceURL ?: section.meta.sourceURL
            if (url.isNullOrBlank()) {
                // A section without a link of its own is shared as a short link first.
                FlipboardManager.instance.flapClient.client
                    .shortenSection(section.remoteId, section.title, section.getImageUrl(), "flip", section.meta.rootTopic)
                    .subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        val shortUrl = response.result
                        // When shortening yields no URL, the user sees an error toast and the
                        // composer is not opened.
                        if (shortUrl.isNullOrBlank()) {
                            ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
                        } else {
                            item.sourceURL = shortUrl
                            // The flip runs on the main thread with the shortened URL, with no
                            // backdrop or preview and the item not promoted.
                            flipItem(activity, null, section, item, navFrom, null, null, highlightColorResId, false)
                        }
                    }, { ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short)) })
                // The early return stops the flip below from running with an empty URL; the flip
                // happens only in the shortening callback.
                return
            }
            item.sourceURL = url
            flipItem(activity, null, section, item, navFrom, null, null, highlightColorResId, false)
        }

        /** Opens the flip composer for the web page [url], seen in [section] when any. */
        @JvmStatic
        fun flipUrl(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
            // A bare item of type "post" holding only the URL; it has no title or image, so the
            // composer gets nulls for those fields.
            val item = FeedItem().apply {
                type = "post"
                sourceURL = url
            }
            flipItem(activity, null, section, item, navFrom, null, null, 0, false)
        }

        /**
         * Likes [item] of [section], or takes the like back when the user likes it already; the
         * item's state changes at once and goes back when the server refuses. Signed-out users
         * are told to sign in instead.
         */
        @JvmStatic
        fun toggleLike(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            navFrom: String,
            itemView: View?,
            isPromoted: Boolean,
            filter: UsageEvent.Filter?,
        ) {
            val socialId = item.socialActivityId
            // A read-only user, or an item without a social activity id, gets an error toast and
            // nothing is sent.
            if (FlipboardManager.instance.user.isReadOnly() || socialId == null) {
                ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
                return
            }
            // The new state is the opposite of the current one. itemView shows it at once, before
            // the server replies.
            val shouldLike = !item.isLiked
            itemView?.isSelected = shouldLike
            FlipboardManager.instance.flapClient
                .likeItem(item, section, socialId, shouldLike, navFrom, isPromoted, filter)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError {
                    // On error the view goes back to its previous state and an error toast is
                    // shown. The selected state is not reverted when the request succeeds.
                    itemView?.isSelected = !shouldLike
                    ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
                }
                .subscribe(DefaultObserver())
        }

        /**
         * Shares [item] (seen in [section], when any) through the system share sheet titled
         * [titleRes]; the share is logged with [navFrom] and [filter]. [useTemporaryBackground]
         * asks for the screen behind to be dimmed while the sheet is up.
         */
        @JvmStatic
        fun shareItem(
            activity: FlipboardActivity,
            item: FeedItem,
            section: Section?,
            navFrom: String,
            filter: UsageEvent.Filter?,
            titleRes: Int,
            useTemporaryBackground: Boolean,
            isPromoted: Boolean,
        ) {
            // itemShareIntent has already shown the error toast when it returns null, so the
            // method just returns.
            val send = itemShareIntent(activity, item) ?: return
            // The background is read before the chooser starts so that it can be put back
            // afterwards.
            val background = activity.contentView?.background
            if (useTemporaryBackground) {
                activity.contentView?.alpha = 0.6f
            }
            // startActivity returns without waiting for the chooser to close, so the restore
            // posted below runs on the next pass of the view's message queue.
            activity.startActivity(android.content.Intent.createChooser(send, activity.getString(titleRes)))
            if (useTemporaryBackground) {
                activity.contentView?.let { view ->
                    view.post { view.alpha = 1f; view.background = background }
                }
            }
            // The share is logged when the chooser opens, whether or not the user finishes the
            // share. Promoted is logged as 1 or 0.
            usage.UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.filter, filter)
                .set(UsageEvent.CommonEventData.promoted, if (isPromoted) 1 else 0)
                .submit()
        }

        /**
         * Shares the link of [section] through the system share sheet titled [titleRes]; the
         * share is logged with [navFrom] and [filter].
         */
        @JvmStatic
        fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, filter: UsageEvent.Filter?, titleRes: Int) {
            // The section link becomes the shared item; the metadata URL fills in only when the
            // link has no URL of its own.
            val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection)
            val item = FeedItem(link)
            if (item.sourceURL.isNullOrBlank()) {
                item.sourceURL = section.meta.sourceURL
            }
            // The share sheet opens without the dimmed background and is not logged as promoted.
            shareItem(activity, item, section, navFrom, filter, titleRes, false, false)
        }

        /**
         * Takes [item] out of the magazine (or group) [section] on the server; the user is told
         * the outcome (see [RemoveFromMagazineCallback]).
         */
        @JvmStatic
        fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
            // CacheManager supplies the id the server removes by; when it gives null, nothing is
            // sent and no callback runs.
            val itemId = CacheManager.removableItemId(section, item) ?: return
            val callback = RemoveFromMagazineCallback(section, item, activity)
            val request = FlipboardManager.instance.flapClient.client
                .removeItemFromMagazine(section.meta.magazineTarget ?: section.remoteId, itemId)
            runMagazineEdit(request, "remove failed", callback) {
                // On success the item leaves the local section by identity, so only this exact
                // instance is dropped, not copies with equal fields.
                section.replaceItems(section.items().filter { it !== item })
            }
        }

        /**
         * Makes [item] the cover of the magazine [section] (the edit is logged with [method] and
         * [navFrom], see [PromoteCoverCallback]).
         */
        @JvmStatic
        fun editItem(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
            // An item without an id cannot become the cover, so the method returns without a
            // request.
            val itemId = item.id ?: return
            val callback = PromoteCoverCallback(section, method, navFrom)
            val request = FlipboardManager.instance.flapClient.client
                .setMagazineCover(section.meta.magazineTarget ?: section.remoteId, itemId)
            runMagazineEdit(request, "edit failed", callback) {
                // The local cover changes only after the server confirms the edit.
                section.updateCoverWithMainItem(item)
            }
        }

        /**
         * Sends the magazine edit [request] (on the io thread). When the server carries it out,
         * [onDone] runs and then [callback] gets the result; otherwise [callback] hears why it
         * failed ([failure] when the server gives no message).
         */
        private fun runMagazineEdit(
            request: Observable<FlapObjectResult<Map<String, Any>>>,
            failure: String,
            callback: flipboard.service.FlapClient.SectionActionCallback<in Map<String, Any>>,
            onDone: () -> Unit
        ) {
            // There is no observeOn, so onDone and both callback paths run on the io thread, and
            // the callbacks must switch threads themselves before touching views.
            request
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    if (response.success) {
                        // onDone runs before the callback, so the callback already sees the
                        // updated local section.
                        onDone()
                        // A missing result arrives as an empty map. Failures use displaymessage,
                        // then errormessage, then the given failure text.
                        callback.onSuccess(response.result ?: emptyMap())
                    } else {
                        callback.onFailure(response.displaymessage ?: response.errormessage ?: failure)
                    }
                }, { error -> callback.onFailure(error.message ?: error.toString()) })
        }

        /**
         * Shares [item] of [section] through the system share sheet: its title and link, for the
         * app the user picks. [navFrom] names where the share started and is logged.
         */
        @JvmStatic
        fun shareItem(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
            val send = itemShareIntent(activity, item) ?: return
            // The chooser is titled with the item title; a null title gives a chooser without a
            // title.
            activity.startActivity(android.content.Intent.createChooser(send, item.title))
            // This overload logs only navFrom, with no filter and no promoted flag.
            usage.UsageTracker.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }

        /**
         * The send intent carrying [item]'s title and link (its first link, else its source);
         * null, after an error toast on [activity], when the item has no link.
         */
        private fun itemShareIntent(activity: FlipboardActivity, item: FeedItem): android.content.Intent? {
            // The first of the item's links is used before its source URL. When both are missing
            // or blank there is nothing to share.
            val link = item.urls?.firstOrNull() ?: item.sourceURL
            if (link.isNullOrBlank()) {
                ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
                return null
            }
            // The text is the title, then a line break, then the link. With a blank title it is
            // the link alone; for example, the title "A" and the link "u" give "A\nu".
            val text = if (item.title.isNullOrBlank()) link else "${item.title}\n$link"
            return android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_SUBJECT, item.title)
                putExtra(android.content.Intent.EXTRA_TEXT, text)
            }
        }

        /**
         * Shares [item] of [section] through the system share sheet (see the other [shareItem]),
         * started from the screen [sourceScreen]; [filter] and [feedType] (the kind of feed the
         * share started in) are logged with it.
         */
        @JvmStatic
        fun shareItem(
            activity: FlipboardActivity,
            sourceScreen: String?,
            section: Section,
            item: FeedItem,
            navFrom: String,
            filter: UsageEvent.Filter?,
            feedType: Int = 0
        ) {
            // Delegates to the four-argument shareItem; sourceScreen, filter and feedType reach
            // only the debug log, not the usage event.
            shareItem(activity, section, item, navFrom)
            log.d { "shared ${item.id} from $sourceScreen (filter=$filter, feedType=$feedType)" }
        }

        /**
         * Deletes the user's comment [commentary] on [item] (in [section]); once the server
         * confirms, its [view] is hidden and a [flipboard.service.User.UserEvent] is posted. An
         * error toast is shown when the delete fails.
         */
        @JvmStatic
        fun deleteComment(commentary: Commentary?, section: Section?, item: FeedItem, view: View) {
            // With no comment id or no social activity id there is nothing to delete, so the
            // method returns without a toast.
            val commentId = commentary?.id ?: return
            val socialId = item.socialActivityId ?: return
            // The request runs in a new scope on the main dispatcher: the network call switches to
            // IO, and the code after it runs back on the main thread, so it can change the view.
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                val result = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    FlipboardManager.instance.flapClient.flapService.deleteComment(socialId, commentId)
                }
                // The delete counts as done only when the call succeeded and the server's answer
                // also reports success; every other outcome shows the error toast.
                if (result is app.network.NetworkResult.Success && result.value.isSuccess) {
                    view.visibility = View.GONE
                    FlipboardManager.instance.user.eventBus.post(
                        flipboard.service.User.UserEvent(flipboard.service.User.EventType.DELETED_COMMENT, item)
                    )
                    log.d { "deleted comment $commentId in ${section?.remoteId}" }
                } else {
                    ToastHelper.showError(view.context, view.context.getString(StringRes.error_generic_short))
                }
            }
        }

        /** Opens the web page of [item] (its first link, else its source) in the browser. */
        @JvmStatic
        fun viewOnWeb(activity: FlipboardActivity, item: FeedItem) {
            // The same link choice as in itemShareIntent: the first link, then the source URL.
            val link = item.urls?.firstOrNull() ?: item.sourceURL
            // An error toast is shown both when there is no link and when openInBrowser returns
            // false.
            if (link.isNullOrBlank() || !util.BrowserLauncher.openInBrowser(activity, android.net.Uri.parse(link))) {
                ToastHelper.showError(activity, activity.getString(StringRes.error_generic_short))
            }
        }

        /**
         * Opens the profile of the user [authorId] ([authorUsername] on [service]) as a new
         * screen.
         */
        @JvmStatic
        fun openProfile(authorId: String, authorUsername: String?, service: String) {
            // A blank author id would lead to a profile of no one, so the method returns without a
            // message.
            if (authorId.isBlank()) return
            // The application context has no task of its own, so the launch adds
            // FLAG_ACTIVITY_NEW_TASK, which Android requires to start an activity from a context
            // that is not an activity.
            val context = FlipboardManager.instance.appContext
            flipboard.gui.section.SectionNavigator
                .fromSectionFields(Section.userRemoteId(authorId), "profile", authorUsername, service)
                .launchSection(context, "comment", onIntent = { it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK) })
        }

        /**
         * Starts a mention of [authorUsername]: "@name " is put on the clipboard, to be pasted into
         * a comment, and the user is told so near [view].
         */
        @JvmStatic
        fun mentionUser(authorUsername: String?, view: View) {
            // Null or blank usernames are ignored, with no toast.
            if (authorUsername.isNullOrBlank()) return
            val context = view.context
            val mention = "@$authorUsername "
            val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            // The clip label and the clip text are both the mention, for example "@jo " for jo,
            // with its trailing space.
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText(mention, mention))
            ToastHelper.show(context, context.getString(StringRes.mention_copied_format, authorUsername))
        }

        /**
         * The options for the comment [commentId] by [authorId] ([authorUsername] on [service]) on
         * [item] of [section]: open the author's profile, mention them, or report the comment.
         */
        @JvmStatic
        fun showCommentOptions(
            commentId: String,
            authorId: String,
            authorUsername: String?,
            service: String,
            section: Section,
            item: FeedItem,
            view: View,
        ) {
            val context = view.context
            // The order of this array decides the indexes checked below: 0 opens the profile, 1
            // mentions the author, and any other index reports the comment.
            val options = arrayOf(
                context.getString(StringRes.comment_option_view_profile),
                context.getString(StringRes.comment_option_mention),
                context.getString(StringRes.comment_option_report),
            )
            androidx.appcompat.app.AlertDialog.Builder(context)
                .setItems(options) { _, which ->
                    when (which) {
                        // The switch is on the tapped row's index, so any new option must keep the
                        // array and these branches in the same order.
                        0 -> openProfile(authorId, authorUsername, service)
                        1 -> mentionUser(authorUsername, view)
                        else -> reportComment(commentId, section, item, view)
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Reports the comment [commentId] on [item] of [section] to the server. */
        private fun reportComment(commentId: String, section: Section, item: FeedItem, view: View) {
            val context = view.context
            // As with flagging an item, the item's own report section is used first and the shown
            // section second.
            val targetId = item.getSectionIdToReportWhenFlagged() ?: section.remoteId
            // The comment is flagged through flagItem with the reason "reportComment" and its
            // comment id, against the item's social id and source URL.
            FlipboardManager.instance.flapClient.api
                .flagItem(item.socialActivityId, targetId, item.sourceURL, "reportComment", commentId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext { result ->
                    if (result.success) {
                        ToastHelper.show(context, context.getString(StringRes.comment_reported))
                    } else {
                        ToastHelper.showError(context, context.getString(StringRes.error_generic_short))
                    }
                }
                .doOnError { ToastHelper.showError(context, context.getString(StringRes.error_generic_short)) }
                .subscribe(DefaultObserver())
        }
    }
}
