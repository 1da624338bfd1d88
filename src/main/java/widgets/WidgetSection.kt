/*
 * Keeps a widget's flat list of a section's items in step with that section's feed. On
 * construction it subscribes to the section's feed events on the main thread. Each FeedEnd
 * rebuilds the list and broadcasts an update to the matching widgets. The list stays empty until
 * fillItems runs, and release stops the subscription.
 */
package widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetManager
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The section a home screen widget shows, with its items flattened for paging through one at a
 * time: groups give their child items, and only items with an id that are neither section covers
 * nor ads are kept. When a fetch of the section ends, the items are taken again and every widget
 * showing this section is redrawn. [release] stops listening to the section.
 */
class WidgetSection(private val context: Context, val section: Section) {

    /** The items the widget pages through, in feed order. */
    var flattenItems: List<FeedItem> = emptyList()
        /**
         * Only fillItems replaces the list, and it assigns a new list rather than changing the old
         * one.
         */
        private set

    /**
     * The subscription starts as soon as the object is built. An error is logged, and in RxJava an
     * error also ends the subscription.
     */
    private var feedSubscription: Disposable? = section.feedEvents.observe()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ emission ->
            if (emission is Section.FeedEmission.FeedEnd) {
                // The list is rebuilt before the widgets are asked to redraw. Other feed emissions
                // change nothing.
                fillItems()
                redrawWidgets()
            }
        }, { error -> util.logNonFatal(error) })

    /** Takes the section's current items into [flattenItems]. */
    fun fillItems() {
        // Example: [group(A, B), cover, A, native ad C, D with a null id, E] flattens to A, B,
        // cover, A, C, D, E. Filtering leaves A, B, A, E, and distinctBy keeps the first A, giving
        // A, B, E. Only one level of groups is opened, and a group with null children contributes
        // nothing.
        flattenItems = section.items
            .flatMap { item -> if (item.isGroup) item.items.orEmpty() else listOf(item) }
            .filter { item -> item.id != null && !item.isSectionCover && !item.isNativeAd && item.type != "ad" }
            .distinctBy { it.id }
    }

    /** Stops following the section's fetches; the widget manager drops this object after. */
    fun release() {
        // Disposing stops further FeedEnd handling. Setting the field to null makes a second
        // release do nothing.
        feedSubscription?.dispose()
        feedSubscription = null
    }

    /** Asks the widget providers to redraw the widgets that show this section. */
    private fun redrawWidgets() {
        // Without a widget manager, there are no widgets to update.
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val manager = FlipboardWidgetManager.instance
        // Both widget sizes are checked. Each provider gets its own broadcast, holding only its
        // widget ids whose section id equals this section's remote id.
        listOf(FlipboardWidgetMedium::class.java, FlipboardWidgetSmall::class.java).forEach { provider ->
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
                .filter { manager.getSectionIdForWidget(it) == section.remoteId }
                .toIntArray()
            // No broadcast is sent for a provider with no matching widgets.
            if (ids.isNotEmpty()) {
                // The intent is explicit, addressed to the provider class with the standard update
                // action and the matching ids.
                val intent = Intent(context, provider)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                context.sendBroadcast(intent)
            }
        }
    }
}
