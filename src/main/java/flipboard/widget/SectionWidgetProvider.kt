/*
 * Drives a home-screen widget that shows one feed item at a time from a section and lets the user
 * step forward and back through it. Broadcasts arrive in onReceive and are mapped to a
 * WidgetAction. For each widget id, handleAction then either shows a sample or loading layout, or
 * resolves the current item through resolveCurrentItem and renders it in doRemoteOpen. The shown
 * item id for each widget is kept in FlipboardWidgetManager.prefs under "<id>ItemId", so each step
 * starts from the id stored by the previous render. getWidgetSize picks the layout and text sizes
 * from the widget's size options, and the item image loads asynchronously before the final views
 * are pushed.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.Tracer
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager

import util.BrowserLauncher
import app.core.CoreActionConfig

import rx.SimpleObserver

import app.ads2.AppLog
import app.ads2.ImageManager
import app.ads2.Navigator
import app.ads2.VideoLauncher
import app.ads2.logNonFatal
import util.reportNonFatal

import qh.R.drawable as DrawableRes
import qh.R.id as IdRes
import qh.R.layout as LayoutRes
import qh.R.string as StringRes

import widgets.WidgetSection

import io.reactivex.Observable

import java.util.Locale

/**
 * Subclasses are the concrete receivers: the previous/next broadcasts are built with
 * this.javaClass, so they return to the same subclass.
 */
abstract class SectionWidgetProvider : AppWidgetProvider() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context?, intent: Intent?) {
        // Both parameters are nullable in this override; if either is null, a non-fatal is
        // reported and the broadcast is ignored.
        if (context == null || intent == null) {
            reportNonFatal(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            return
        }
        // A broadcast that no receiver of the app takes is dropped (the widget's own broadcasts
        // name a receiver, never an activity).
        if (context.packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
            return
        }
        val log = FlipboardWidgetManager.instance.log
        // Logging happens only when the widget log is enabled; the tag is AppLog.tag alone for the
        // main log, otherwise AppLog.tag followed by the log's name.
        if (log.isEnabled) {
            Log.d(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "onReceived, $intent")
        }
        // Any action string that is not one of the five keyValues, including null and the
        // framework's own widget broadcasts, becomes ACTION_WIDGET_DEFAULT.
        val action = when (intent.action) {
            WidgetAction.ACTION_NEXT_ITEM.keyValue          -> WidgetAction.ACTION_NEXT_ITEM
            WidgetAction.ACTION_PREVIOUS_ITEM.keyValue      -> WidgetAction.ACTION_PREVIOUS_ITEM
            WidgetAction.ACTION_WIDGET_REFRESH.keyValue     -> WidgetAction.ACTION_WIDGET_REFRESH
            WidgetAction.ACTION_WIDGET_LOADING.keyValue     -> WidgetAction.ACTION_WIDGET_LOADING
            WidgetAction.ACTION_WIDGET_DEFAULT.keyValue     -> WidgetAction.ACTION_WIDGET_DEFAULT
            else                                            -> WidgetAction.ACTION_WIDGET_DEFAULT
        }
        // Default actions go to AppWidgetProvider.onReceive, which dispatches to onUpdate,
        // onDeleted, onEnabled and the other callbacks; an exception there is logged as a
        // non-fatal rather than thrown.
        if (action == WidgetAction.ACTION_WIDGET_DEFAULT) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action ?: ""}")
            try {
                super.onReceive(context, intent)
            } catch (e: Exception) {
                logNonFatal(e)
            }
        } else {
            // A NullPointerException from getInstance is reported as a non-fatal, and the action
            // is then skipped for every widget id.
            val appWidgetManager =
                try {
                    AppWidgetManager.getInstance(context)
                } catch (e: NullPointerException) {
                    logNonFatal(IllegalArgumentException("AppWidgetManager maybe null", e))
                    null
                }
            if (appWidgetManager != null) {
                // Custom actions carry their target ids in EXTRA_APPWIDGET_IDS, as the
                // previous/next intents from doRemoteOpen do; without that extra, nothing is
                // rendered. Each id gets its WidgetSection from getOrCreateWidget.
                intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.forEach { appWidgetId ->
                    handleAction(context, appWidgetManager, action, appWidgetId, FlipboardWidgetManager.instance.getOrCreateWidget(context, appWidgetId))
                }
            }
            // Open the widget preferences while no update interval has been stored yet
            if (action == WidgetAction.ACTION_PREVIOUS_ITEM || action == WidgetAction.ACTION_NEXT_ITEM) {
                // This check runs after the render loop, so a step still moves the item before the
                // preferences page is opened.
                if (!FlipboardWidgetManager.prefs.contains("pref_key_widget_update_interval_millis")) {
                    FLPreferenceActivity.clickPreference(context, FLPreferenceActivity.PreferencePage.Widget)
                }
            }
        }
    }

    /**
     * Re-renders each widget with the default action, which gives offset 0, so the stored item
     * stays and only its views are rebuilt.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        ids.forEach { appWidgetId ->
            val widgetSection = FlipboardWidgetManager.instance.getOrCreateWidget(context, appWidgetId)
            handleAction(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, appWidgetId, widgetSection)
        }
    }

    /**
     * After the base call, the manager's observing is resumed.
     */
    override fun onEnabled(context: Context?) {
        val log = FlipboardWidgetManager.instance.log
        if (log.isEnabled) {
            Log.d(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "onEnabled")
        }
        super.onEnabled(context)
        FlipboardWidgetManager.instance.resumeObserving()
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        // A resize goes through onUpdate so that getWidgetSize can choose a new layout and new
        // text sizes for the single widget.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val log = FlipboardWidgetManager.instance.log
        if (log.isEnabled) {
            Log.d(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "onDeleted")
        }
        super.onDeleted(context, appWidgetIds)
        // Both stored keys are removed for every deleted id, so no section or item id remains for
        // them; the manager is then told which ids went away.
        appWidgetIds.forEach {
            FlipboardWidgetManager.prefs.edit().remove("${it}Section").apply()
            FlipboardWidgetManager.prefs.edit().remove("${it}ItemId").apply()
        }
        FlipboardWidgetManager.instance.onWidgetsRemoved(appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        val log = FlipboardWidgetManager.instance.log
        if (log.isEnabled) {
            Log.d(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "onDisabled")
        }
        // Only logs and defers to the base class.
        super.onDisabled(context)
    }

    /**
     * Renders one widget for one action. The order matters: the sign-in check and the loading
     * layout return before any item is resolved. REFRESH clears the stored item id before
     * resolveCurrentItem runs, so the widget restarts at the first item. When no item resolves,
     * nothing is pushed and the widget keeps its current views.
     */
    private fun handleAction(
        context: Context,
        appWidgetManager: AppWidgetManager,
        action: WidgetAction,
        appWidgetId: Int,
        widgetSection: WidgetSection
    ) {
        // The sample layout is used when the user is not signed in, or when
        // FlipboardManager.hasUser is true; no item is resolved in either case.
        if (!FlipboardManager.instance.user.isSignedIn() || FlipboardManager.instance.hasUser) {
            // Content is not available yet, show the sample layout
            appWidgetManager.updateAppWidget(appWidgetId, buildSampleViews(context, appWidgetManager, appWidgetId))
            return
        }
        if (action == WidgetAction.ACTION_WIDGET_LOADING) {
            // Early return, just a loading.
            appWidgetManager.updateAppWidget(appWidgetId, buildLoadingViews(context, appWidgetManager, appWidgetId))
            return
        }

        if (action == WidgetAction.ACTION_WIDGET_REFRESH) {
            // resolveCurrentItem treats an empty stored id as "no previous item" and picks index
            // 0, ignoring the offset.
            FlipboardWidgetManager.prefs.edit().putString("${appWidgetId}ItemId", "").apply()
        }

        // For example, a stored item at index 3 gives index 4 with NEXT, 2 with PREVIOUS, and
        // stays at 3 for DEFAULT.
        val offset = when (action) {
            WidgetAction.ACTION_NEXT_ITEM       -> 1
            WidgetAction.ACTION_PREVIOUS_ITEM   -> -1
            else                                -> 0
        }
        val currentItem: FeedItem? = resolveCurrentItem(widgetSection, appWidgetId, offset)

        if (currentItem == null) {
            // Only the stepping actions trigger this refresh; the default and refresh actions
            // return without touching the views.
            if (FlipboardManager.instance.user.isSignedIn() &&
                    (action == WidgetAction.ACTION_NEXT_ITEM || action == WidgetAction.ACTION_PREVIOUS_ITEM)) {
                // Section is empty, but user is logged in, refresh section again
                FeedUpdater.refreshSection(widgetSection.section, wasAutoRefresh = true)
            }
            return
        }
        val widgetLayoutInfo = getWidgetSize(context, appWidgetManager, appWidgetId)

        val detailSectionLink = currentItem.detailSectionLink
        // A storyboard item with a detail link opens that section, passing the widget section id
        // and the item id; the rest of the method is skipped after doRemoteOpen.
        if (currentItem.isStoryboardSection && detailSectionLink != null) {
            SectionNavigator.fromFeedLink(detailSectionLink).let {
                val openIntent = it.createSectionIntent(context, "widget", widgetSection.section.remoteId, currentItem.id)
                doRemoteOpen(context, appWidgetManager, appWidgetId, widgetSection, currentItem, widgetLayoutInfo, openIntent)
                return
            }
        }

        val openIntent: Intent
        // Video items open through VideoLauncher. If it yields no intent, the method returns and
        // the widget is not updated. The more-stories section id is passed only when the section's
        // videoIcon setting is off.
        if (currentItem.isVideo) {
            openIntent = VideoLauncher.buildVideoIntent(
                context,
                widgetSection.section.remoteId,
                currentItem.moreStoriesSectionLink?.remoteid?.takeIf { !widgetSection.section.settings.videoIcon },
                currentItem.id,
                currentItem,
                currentItem.videoUrl,
                "widget",
                true,
                false
            ) ?: return
        } else {
            // Other items open in the item view; the widget id, the opened-from-widget flag and
            // the layout size value are added as extras.
            openIntent = Navigator.buildItemIntent(context, currentItem.id, widgetSection.section.remoteId, "widget")
            openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            openIntent.putExtra("extra_opened_from_widget", true)
            openIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetLayoutInfo.size.value)
            // Use main as landing page.
            openIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TARGET, "main")
        }

        doRemoteOpen(context, appWidgetManager, appWidgetId, widgetSection, currentItem, widgetLayoutInfo, openIntent)
    }

    /**
     * Builds the full item layout with four tap targets and its text, then loads the image. The
     * views are pushed early only when the image is not cached, and pushed again by
     * hideLoadingAndUpdate when the load ends. At that point the progress bar is hidden and the
     * bitmap or placeholder is in place.
     */
    private fun doRemoteOpen(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        widgetSection: WidgetSection,
        currentItem: FeedItem,
        widgetLayoutInfo: WidgetLayoutInfo,
        completeIntent: Intent
    ) {
        // The logo opens LaunchActivity with target "logo", apart from the body tap, which opens
        // completeIntent.
        val logoIntent = LaunchActivity.createIntent(context, "widget")
        logoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        logoIntent.putExtra("launch_from", "widget")
        logoIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, widgetLayoutInfo.size.value)
        logoIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TARGET, "logo")

        // The arrows send explicit broadcasts to this provider class carrying only this widget's
        // id, so onReceive handles them as stepping actions for that widget alone.
        val prevIntent = Intent(context, this.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue
        }
        val nextIntent = Intent(context, this.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            action = WidgetAction.ACTION_NEXT_ITEM.keyValue
        }
        // The layout is chosen from the size class that getWidgetSize computed.
        val widgetViews = RemoteViews(
            context.packageName,
            when (widgetLayoutInfo.size) {
                WidgetSize.Small    -> LayoutRes.widget
                WidgetSize.Medium   -> LayoutRes.widget_medium
                WidgetSize.Large    -> LayoutRes.widget_large
            }
        )

        widgetViews.apply {
            // Main View open in reader intent
            widgetViews.setOnClickPendingIntent(IdRes.linearlayoutBackground, PendingIntent.getActivity(context, 0, completeIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            // Logo section intent
            widgetViews.setOnClickPendingIntent(IdRes.clientlogoView, PendingIntent.getActivity(context, 0, logoIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            // The broadcasts use appWidgetId as their request code, which keeps their
            // PendingIntents apart per widget because those intents differ only in extras; the two
            // activity intents use request code 0.
            widgetViews.setOnClickPendingIntent(IdRes.widgetPreviousArrow, PendingIntent.getBroadcast(context, appWidgetId, prevIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            widgetViews.setOnClickPendingIntent(IdRes.widgetForwardArrow, PendingIntent.getBroadcast(context, appWidgetId, nextIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            widgetViews.setTextViewText(IdRes.widgetHeadlineTextView, currentItem.title ?: "")
            // Attribution text comes from Tracer.buildAttributionText; setTextOrHide removes the
            // view when that text is null or blank.
            setTextOrHide(widgetViews, IdRes.widgetAuthorTextView, Tracer.buildAttributionText(context, widgetSection.section, currentItem, 0, true, true, false))
            // Height is -1 when getWidgetSize had no options, in which case no size-based
            // adjustment is made.
            if (widgetLayoutInfo.height > 0) {
                if (widgetLayoutInfo.size == WidgetSize.Medium || widgetLayoutInfo.size == WidgetSize.Large) {
                    val offset = 55
                    // The headline size in dp rises by one for each full 55 dp of height above
                    // 170, from a base of 17, using integer division. For example, height 280
                    // gives 110/55+17 = 19, and height 200 gives 30/55+17 = 17.
                    val textViewTextSize = (widgetLayoutInfo.height - 170) / offset + 17
                    widgetViews.setTextViewTextSize(IdRes.widgetHeadlineTextView, TypedValue.COMPLEX_UNIT_DIP, textViewTextSize.toFloat())
                }
                // Below 95 dp, the author line is removed even when it has text, overriding
                // setTextOrHide.
                if (widgetLayoutInfo.height < 95) {
                    widgetViews.setViewVisibility(IdRes.widgetAuthorTextView, View.GONE)
                }
            }
            if (widgetLayoutInfo.size == WidgetSize.Large) {
                // Only the large layout lists authors, and they are drawn from the whole section
                // rather than from the current item.
                widgetViews.setTextViewText(IdRes.widgetAuthorListTextView, buildAuthorsText(widgetSection, context))
            }
        }

        // Show the placeholder and the progress bar while the image loads
        widgetViews.setImageViewResource(IdRes.widgetImageView, DrawableRes.widgetplaceholder)
        widgetViews.setViewVisibility(IdRes.progressBar, View.VISIBLE)
        // Puts the placeholder back and completes without emitting, so the doFinally step still
        // runs and pushes the views.
        val setDefaultImage = {
            widgetViews.setImageViewResource(IdRes.widgetImageView, DrawableRes.widgetplaceholder)
            Observable.empty<Bitmap>()
        }
        val availableImage = currentItem.availableImage
        val imageObservable: Observable<Bitmap> =
            if (availableImage != null && availableImage.hasValidUrl()) {
                val screenWidth = BrowserLauncher.screenWidth()
                val screenHeight = BrowserLauncher.screenHeight()
                // The orientation here comes from the layout flags and screen size, not from the
                // configuration used in getWidgetSize; it decides whether min or max option values
                // are read.
                val isVertical = FlipboardManager.instance.isPhoneLayout || (FlipboardManager.instance.isTablet && screenWidth < screenHeight)

                val appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
                var targetWidth = appWidgetOptions.getInt(
                    when (isVertical) {
                        true -> AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                        false -> AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                    }
                )
                var targetHeight = appWidgetOptions.getInt(
                    when (isVertical) {
                        true  -> AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                        false -> AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                    }
                )
                // The option values are in dp; they are converted to pixels before being compared
                // with the screen caps.
                targetWidth = BrowserLauncher.dpToPx(targetWidth, context)
                targetHeight = BrowserLauncher.dpToPx(targetHeight, context)
                // Each cap is two thirds of the screen side in that direction. For example, a
                // 1080x1920 screen in vertical mode gives caps of 720 and 1280 px.
                val maxWidgetWithPx = ((if (isVertical) screenWidth else screenHeight) * 2) / 3
                val maxWidgetHeightPx = ((if (isVertical) screenHeight else screenWidth) * 2) / 3

                // A value of 0 or less, such as getInt's 0 for a missing option, or a value above
                // the cap, is replaced by the cap.
                targetWidth = if (targetWidth in 1..maxWidgetWithPx) {
                    targetWidth
                } else {
                    maxWidgetWithPx
                }
                targetHeight = if (targetHeight in 1..maxWidgetHeightPx) {
                    targetHeight
                } else {
                    maxWidgetHeightPx
                }

                // The cache check uses the same clamped size as the later bitmap request, so a
                // cached image avoids the intermediate push.
                val imageRequestBuilder = ImageManager.newBuilder(context).withImage(availableImage)
                // Update appWidget to show loading status if image fetching needed.
                if (!imageRequestBuilder.isCached(targetWidth, targetHeight)) {
                    appWidgetManager.updateAppWidget(appWidgetId, widgetViews)
                }
                // Each bitmap is set on the views as it arrives; an error is replaced by the
                // placeholder path, which completes normally.
                imageRequestBuilder
                        .enableAlpha()
                        .getBitmap(targetWidth, targetHeight)
                        .doOnNext { widgetViews.setImageViewBitmap(IdRes.widgetImageView, it) }
                        .onErrorResumeNext { _: Throwable ->
                            setDefaultImage()
                        }
            } else {
                setDefaultImage()
            }
        // doOnError logs only errors that get past the resume step. The doFinally step hides the
        // progress bar and pushes the views whether the stream completes or fails.
        imageObservable.doOnError {
                    val log = FlipboardWidgetManager.instance.log
                    if (log.isEnabled) {
                        Log.d(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "widget image onError")
                    }
                }
                .doFinally { hideLoadingAndUpdate(widgetViews, appWidgetManager, appWidgetId) }
                .subscribe(SimpleObserver())
    }

    /**
     * Changes to RemoteViews appear only after updateAppWidget, so the progress bar is hidden and
     * the views pushed in one step.
     */
    private fun hideLoadingAndUpdate(widgetViews: RemoteViews, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        widgetViews.setViewVisibility(IdRes.progressBar, View.GONE)
        appWidgetManager.updateAppWidget(appWidgetId, widgetViews)
    }

    /**
     * Finds the stored item id in the flattened list, applies the offset, wraps at either end and
     * stores the chosen id back. For example, with 5 items, a stored index of 4 plus 1 gives 5,
     * which equals the size and wraps to the first item; index 0 minus 1 wraps to the last.
     * Returns null if the list is still empty after fillItems.
     */
    private fun resolveCurrentItem(currentWidgetSection: WidgetSection, widgetId: Int, currentWidgetIndexOffset: Int): FeedItem? {
        currentWidgetSection.section.prepare()
        val previousWidgetItemId = FlipboardWidgetManager.prefs.getString("${widgetId}ItemId", "")
        // fillItems runs only when the list is empty, so an existing list is reused as it is.
        if (currentWidgetSection.flattenItems.isEmpty()) {
            currentWidgetSection.fillItems()
        }
        if (currentWidgetSection.flattenItems.isEmpty()) {
            val log = FlipboardWidgetManager.instance.log
            if (log.isEnabled) {
                Log.e(if (log === AppLog.MAIN) AppLog.tag else AppLog.tag + ": " + log.name, "flattenItems is empty.")
            }
            return null
        }

        var foundItemIndex = -1
        var itemCount = 0
        // Items are matched by id; the loop stops at the first match.
        if (previousWidgetItemId != "") {
            for (section in currentWidgetSection.flattenItems) {
                if (section.id == previousWidgetItemId) {
                    foundItemIndex = itemCount
                    break
                }
                ++itemCount
            }
        }
        // Handle index changes; an unknown previous item starts at the beginning of the list
        foundItemIndex = when (foundItemIndex) {
            -1   -> 0
            else -> foundItemIndex + currentWidgetIndexOffset
        }
        // Wrap around at both ends of the list.
        val finalCurrentItem = when {
            foundItemIndex < 0 -> currentWidgetSection.flattenItems.last()
            foundItemIndex == currentWidgetSection.flattenItems.size -> currentWidgetSection.flattenItems.first()
            else -> currentWidgetSection.flattenItems[foundItemIndex]
        }
        // The chosen id is stored so the next step or re-render starts from it.
        FlipboardWidgetManager.prefs.edit().putString("${widgetId}ItemId", finalCurrentItem.id).apply()
        return finalCurrentItem
    }

    /**
     * Loading layout for the size class, with a single tap target on the logo background that
     * opens the app with target "logo".
     */
    private fun buildLoadingViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val layoutInfo = getWidgetSize(context, appWidgetManager, appWidgetId)
        val appIntent = LaunchActivity.createIntent(context, "widget")
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        appIntent.putExtra("launch_from", "widget")
        appIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, layoutInfo.size.value)
        appIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TARGET, "logo")

        val widgetViews = RemoteViews(
            context.packageName,
            when (layoutInfo.size) {
                WidgetSize.Small    -> LayoutRes.widget_loading
                WidgetSize.Medium   -> LayoutRes.widget_medium_loading
                WidgetSize.Large    -> LayoutRes.widget_large_loading
            }
        )
        widgetViews.apply {
            setOnClickPendingIntent(IdRes.linearlayoutLogoBackground, PendingIntent.getActivity(context, 0, appIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        }
        return widgetViews
    }

    /**
     * The background and the button share one PendingIntent that opens LaunchActivity directly
     * with target "sample".
     */
    private fun buildSampleViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val layoutInfo = getWidgetSize(context, appWidgetManager, appWidgetId)
        val appIntent = Intent(context, LaunchActivity::class.java)
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        appIntent.putExtra("launch_from", "widget")
        appIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_SIZE, layoutInfo.size.value)
        appIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TARGET, "sample")

        val widgetViews = RemoteViews(
            context.packageName,
            when (layoutInfo.size) {
                WidgetSize.Small    -> LayoutRes.widget_sample_small
                WidgetSize.Medium   -> LayoutRes.widget_sample_medium
                WidgetSize.Large    -> LayoutRes.widget_sample_large
            }
        )
        val clickAppIntent = PendingIntent.getActivity(context, 0, appIntent, CoreActionConfig.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false))
        widgetViews.apply {
            setOnClickPendingIntent(IdRes.sampleBackground, clickAppIntent)
            setOnClickPendingIntent(IdRes.sampleButton, clickAppIntent)
            if (layoutInfo.height > 0) {
                if (layoutInfo.size == WidgetSize.Medium || layoutInfo.size == WidgetSize.Large) {
                    val offset = 55
                    val textSizeOffset = 20
                    val subtitleOffset = 12
                    // The title grows by one dp for each full 55 dp above 170, from 20, and the
                    // subtitle from 12; for example, height 280 gives 22 and 14.
                    val newTitleViewTextSize = (layoutInfo.height - 170) / offset + textSizeOffset
                    val newSubtitleViewTextSize = (layoutInfo.height - 170) / offset + subtitleOffset
                    widgetViews.setTextViewTextSize(IdRes.sampleTitleView, TypedValue.COMPLEX_UNIT_DIP, newTitleViewTextSize.toFloat())
                    widgetViews.setTextViewTextSize(IdRes.sampleSubtitleView, TypedValue.COMPLEX_UNIT_DIP, newSubtitleViewTextSize.toFloat())
                } else {
                    // Small widget: scale the text with the available height
                    val offset = 15
                    val titleViewTextSizeOffset = 13
                    val subtitleViewTextSizeOffset = 9
                    // For example, height 110 gives 30/15 = 2, so title 15 and subtitle 11; height
                    // 60 gives -20/15 = -1, so 12 and 8.
                    val newTitleViewTextSize = (layoutInfo.height - 80) / offset + titleViewTextSizeOffset
                    val newSubtitleViewTextSize = (layoutInfo.height - 80) / offset + subtitleViewTextSizeOffset
                    widgetViews.setTextViewTextSize(IdRes.sampleTitleView, TypedValue.COMPLEX_UNIT_DIP, newTitleViewTextSize.toFloat())
                    widgetViews.setTextViewTextSize(IdRes.sampleSubtitleView, TypedValue.COMPLEX_UNIT_DIP, newSubtitleViewTextSize.toFloat())
                }
            }
        }
        return widgetViews
    }

    /**
     * Collects trimmed, non-empty author names in list order, with duplicates removed. If more
     * than four remain, the provenance string is added after a newline as a fifth line.
     */
    private fun buildAuthorsText(widgetSection: WidgetSection, context: Context): String {
        if (widgetSection.flattenItems.isEmpty()) {
            return ""
        }
        val authors = widgetSection.flattenItems
            .asSequence()
            .map {
                it.primaryItem.authorDisplayName?.trim()
            }
            .filter { authorDisplayName -> !authorDisplayName.isNullOrEmpty() }
            .distinct()
        // Only the first four authors are listed
        return authors.joinToString(separator = "\n", limit = 4, truncated = context.resources.getString(StringRes.stories_provenance_and_more))
    }

    /**
     * Reads the widget's size options in dp: min width and max height in portrait, max width and
     * min height otherwise. Width of at least 430 with height of at least 480 is Large, height
     * under 155 is Small, and anything else is Medium. For example, 450x500 is Large, 450x150 is
     * Small and 320x200 is Medium. Without options, both values stay -1 and the size is Medium.
     */
    private fun getWidgetSize(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): WidgetLayoutInfo {
        val widgetSize: WidgetSize
        val appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
        var widgetWidth = -1
        var widgetHeight = -1
        if (appWidgetOptions != null) {
            val isVertical = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            widgetWidth = appWidgetOptions.getInt(when (isVertical) {
                true -> AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                false -> AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            })
            widgetHeight = appWidgetOptions.getInt(when (isVertical) {
                true  -> AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                false -> AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            })

            // These Sony models always keep the medium layout
            widgetSize = if ((Build.MANUFACTURER.lowercase(Locale.getDefault()) == "sony") &&
                (Build.MODEL.lowercase(Locale.getDefault()).contains("c660") || Build.MODEL.lowercase(Locale.getDefault()).contains("c650"))) {
                WidgetSize.Medium
            } else if (widgetWidth >= 430 && widgetHeight >= 480) {
                WidgetSize.Large
            } else if (widgetHeight < 155) {
                WidgetSize.Small
            } else {
                WidgetSize.Medium
            }
        } else {
            widgetSize = WidgetSize.Medium
        }
        return WidgetLayoutInfo(widgetSize, widgetWidth, widgetHeight)
    }

    /**
     * Null or blank text removes the view; otherwise the view is set visible explicitly.
     */
    private fun setTextOrHide(widgetViews: RemoteViews, viewId: Int, text: CharSequence?) {
        widgetViews.setTextViewText(viewId, text)
        if (text.isNullOrBlank()) {
            widgetViews.setViewVisibility(viewId, View.GONE)
        } else {
            widgetViews.setViewVisibility(viewId, View.VISIBLE)
        }
    }

    /**
     * keyValue is the intent action string that onReceive matches and that the previous/next
     * broadcasts carry.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * value is sent to activities as the EXTRA_WIDGET_SIZE extra.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    /**
     * Holds the size class and the option sizes in dp, which are -1 when no options were
     * available; height drives the text sizing.
     */
    private class WidgetLayoutInfo(val size: WidgetSize, @Suppress("unused") private val width: Int, val height: Int)
}
