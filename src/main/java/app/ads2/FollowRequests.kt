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
import flipboard.io.CoreActionType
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

class FollowRequests {
    object ReportResponseCheck : (FlipboardBaseResponse) -> Unit {
        override fun invoke(response: FlipboardBaseResponse) {
            // Throwing turns an unsuccessful response into an error, so the error path handles it
            // rather than the success path.
            if (!response.success) {
                throw RuntimeException("Report user failed!")
            }
        }
    }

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

    class BottomSheetExpandListener(
        private val activity: FlipboardActivity,
        private val slidingView: View,
        private val background: Drawable?,
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            // The bottom sheet is released on every state except EXPANDED, including HIDDEN,
            // before this listener is removed below.
            if (state != BottomSheetLayout.State.EXPANDED) {
                releaseBottomSheet(activity.bottomSheetLayout)
            }
            // This listener removes itself on HIDDEN, so the background is restored once per
            // sheet.
            if (state == BottomSheetLayout.State.HIDDEN) {
                activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                slidingView.background = background
            }
        }
    }

    class ResultSuccessCallback(
        private val onSuccess: () -> Unit,
    ) : (FlapObjectResult<*>) -> Unit {
        override fun invoke(result: FlapObjectResult<*>) = onSuccess()
    }

    class SectionLinkCallback(
        private val section: Section,
        private val activity: FlipboardActivity,
        private val sourceName: String,
        private val feedType: Int,
    ) : (Pair<String, String>) -> Unit {
        override fun invoke(pair: Pair<String, String>) {
            // Only the second element of the pair is used, as the source URL; the first is
            // ignored.
            val sourceUrl = pair.second
            val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection)
            link.sourceURL = sourceUrl
            shareItem(activity, activity.sourceScreen, section, FeedItem(link), sourceName, null, feedType = feedType)
        }
    }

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
                // This listener is removed on HIDDEN even when restoreBackground is false, so it
                // never outlives one hide.
                activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            }
        }
    }

    class ResultErrorCallback(
        private val onError: () -> Unit,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = onError()
    }

    class DialogClickDispatcher(
        private val listeners: ArrayList<DialogInterface.OnClickListener>,
    ) : BaseDialogAction() {
        override fun onListItemClicked(dialog: DialogFragment, which: Int) {
            // which must be a valid index into listeners; an out-of-range position throws
            // IndexOutOfBoundsException.
            listeners[which].onClick(dialog.dialog, which)
        }
    }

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
            // Only travel past the peeked position counts, and it is spread over the distance
            // still left to the parent's full height. For example, with height 1000, peeked 400
            // and translation 700, the fraction is 300 / 600 = 0.5 and the result is 0.35. At or
            // below the peek the result is 0.
            val fraction = Math.max(translation - peekedTranslation, 0f) / (parent.height - peekedTranslation)
            // This caps the result at 0.7 while the translation stays within the parent's height.
            return fraction * 0.7f
        }

        override fun transformView(translation: Float, peekedTranslation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
            // Clamped so that a translation past maxTranslation never scales, moves or fades
            // beyond the end state. For example, with startScale 0.9 and fraction 0.5, the scale
            // is 1 - 0.1 * 0.5 = 0.95.
            val fraction = Math.min(translation / maxTranslation, 1f)
            var scale = 1 - (1 - startScale) * fraction
            // When maxTranslation and translation are both 0, the fraction is 0/0 = NaN, so the
            // scale falls back to 1 instead of carrying NaN into scaleX and scaleY.
            if (scale.isNaN() || scale.isInfinite()) {
                scale = 1f
            }
            slidingView.translationX = translateX * fraction
            slidingView.translationY = translateY * fraction
            slidingView.scaleX = scale
            slidingView.scaleY = scale
            fadingViews.forEach { it.alpha = 1 - fraction }
            background.color = evaluator.evaluate(fraction, fromColor, toColor) as Int
        }
    }

    class ResultDismissListener(
        private val observable: Observable<FlapObjectResult<*>>,
    ) : BaseDialogAction() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            observable.subscribe(DefaultObserver())
        }
    }

    class MagazinePostListener(
        private val activity: FlipboardActivity,
        private val sourceTag: String?,
        private val sourceDetail: String?,
        private val item: FeedItem,
        private val isPublic: Boolean,
        private val section: Section,
        private val filter: UsageEvent.Filter,
    ) : FlipComposeListener {
        override fun onMagazinesPosted(magazinesPosted: MutableList<Magazine>, wasFlipped: Boolean, position: Int) {
            magazinesPosted.forEach { result ->
                CoreActionType.record(result.magazineTarget)
                val magSection = FlipboardManager.instance.user.findSection(result.remoteId)
                if (magSection != null) {
                    FeedUpdater.updateFeed(magSection, false, false)
                }
                // This runs once per posted magazine, not once per post.
                FlipboardManager.instance.user.markMagazinesChanged(true)
                MagazineUsageHelper.createUsageEvent(result, isPublic, section, item, sourceTag, filter, wasFlipped, position).submit(true)
                val format = String.format(activity.getString(StringRes.flipped_into_format), result.title)
                ToastHelper.showMessage(activity, format)
            }

            // The ad flip metric is tracked once per post, after the loop, even when
            // magazinesPosted is empty.
            item.flintAd?.let { flintAd ->
                flintAd.metricValues?.let {
                    AdService.trackMetric(it.flip, flintAd, true, false)
                }
            }
        }

        override fun onDismissed() {}

        override fun onGalleNex(onCreatedCallback: (String?) -> Unit) {
            MagazineMenuActions.showGalleNexMenu(activity, false, sourceTag, sourceDetail) { requestCode, _, data ->
                // 1338 is the request code of the create-magazine screen
                if (requestCode == 1338) {
                    // This expects data to be present for this request code; a null intent makes
                    // !! throw.
                    onCreatedCallback(data!!.getStringExtra("magazine_id"))
                }
            }
        }
    }

    object SuccessResultCheck : (FlapObjectResult<String>) -> FlapObjectResult<String> {
        override fun invoke(result: FlapObjectResult<String>): FlapObjectResult<String> {
            // Throwing turns a false success flag into an error. A successful result passes
            // through unchanged.
            if (!result.success) {
                throw RuntimeException("Flap returned false")
            }
            return result
        }
    }

    class ErrorToastHandlerAlt(
        private val activity: FlipboardActivity,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = ToastHelper.showError(activity, activity.getString(StringRes.reporting_share_to_file_failed))
    }

    class BottomSheetHideCallback(
        private val activity: FlipboardActivity,
        private val slidingView: View,
        private val views: List<View>,
    ) : OnSheetDismissedListener {
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            // The view is moved back only when it is not already the activity's content view.
            if (activity.contentView !== slidingView) {
                slidingView.beam(activity.contentView, true)
            }

            views.forEach {
                // Layer type and alpha are reset on every view so none stays dimmed after the
                // sheet hides.
                it.setLayerType(View.LAYER_TYPE_NONE, null)
                it.alpha = 1f
            }
            bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
            // This callback removes itself so it runs once per hide.
            bottomSheetLayout.D(this)
        }
    }

    class ShareRunnable(
        private val activity: FlipboardActivity,
        private val shareKey: String,
        private val item: FeedItem,
    ) : () -> Unit {
        override fun invoke() {
            // The share is recorded with the tracker before the item is marked as shared.
            activity.shareTracker.onShared(shareKey)
            item.setShared()
        }
    }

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
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // The comment is deleted before callback.onDone is notified.
            FollowRequests.deleteComment(commentary, section, item, view)
            callback.onDone()
        }
    }

    class ReportErrorToast(
        private val activity: FlipboardActivity,
    ) : (Throwable) -> Unit {
        override fun invoke(e: Throwable) = ToastHelper.showError(activity, activity.resources.getString(StringRes.reporting_publisher_failed))
    }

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

    class FlagDialogListener(
        private val hideOnFlag: Boolean,
        private val item: FeedItem,
        private val section: Section,
        private val reportType: String,
        private val onConfirmClick: View.OnClickListener?,
        private val onCancelClick: View.OnClickListener?,
    ) : BaseDialogAction() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            if (hideOnFlag) {
                FlipboardManager.instance.user.hideItem(item)
            }

            FlipboardManager.instance.user.eventBus.post(User2.UserEvent(User2.EventType.FLAGGED_ITEM, item))

            // The item's own section id takes precedence; the current section's remote id is used
            // only when the item reports none.
            val targetId = item.getSectionIdToReportWhenFlagged() ?: section.getRemoteId()
            val activityId = item.socialActivityId
            val request = if (item.isSectionCover) {
                FlipboardManager.instance.flapClient.api.flagSection(targetId, reportType)
            } else {
                // In community sections the chosen reportType is replaced by a fixed reason for
                // posts. Section covers keep reportType.
                val reason = when (section.isCommunity) {
                    true -> "reportGroupPost"
                    false -> reportType
                }
                FlipboardManager.instance.flapClient.api.flagItem(activityId, targetId, item.sourceURL, reason)
            }
            // The request is subscribed without waiting, so onConfirmClick below runs before the
            // server answers, whether or not the flag succeeds.
            request.subscribeOn(Schedulers.io())
                .doOnNext { result: FlipboardBaseResponse ->
                    when (result.success) {
                        true -> {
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

            // Listeners receive null instead of a view.
            onConfirmClick?.onClick(null)
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            onCancelClick?.onClick(null)
        }

        override fun onDialogCancelled(dialog: DialogFragment) {
            onCancelClick?.onClick(null)
        }
    }
}
