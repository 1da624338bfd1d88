/*
 * Stacks a media view, a layer of overlay texts and a bottom caption in one frame, with later
 * children drawing over earlier ones. bind fills all three from a feed item and uses index to pick
 * the caption and overlays of a multi-page item, so index must be set before bind. Each bind
 * rebuilds the overlay layer fully transparent, and the carousel's setCarouselPageActive then
 * fades it in or hides it. setHeights moves the media and overlay layers below a header.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselPage
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomization
import flipboard.service.Section

/**
 * One page of a storyboard showing an item with texts laid over it: a page of an item that spans
 * several pages (over the storyboard's panning background, see [index]), or an image with the
 * curator's overlay texts. The overlays fade in while the page is the one on screen.
 */
class StoryboardPageView(context: Context) : FrameLayout(context), ChildViewHolder, CarouselPage {

    /** Which page of a multi-page item this is; the overlays of that page are shown. */
    var index: Int = 0

    /**
     * The item last bound, returned by getItem; a bind with null leaves it as it was.
     */
    private var feedItem: FeedItem? = null
    /**
     * Stored by setHeights; only the header height is applied, as the top margin of the media and
     * overlay layers.
     */
    private var headerHeight = 0
    private var footerHeight = 0

    private val density = resources.displayMetrics.density
    private val mediaView = FLMediaView(context)
    private val overlayLayer = FrameLayout(context)
    private val captionLayout = LinearLayout(context)
    private val titleView = TextView(context)
    private val textView = TextView(context)

    init {
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(overlayLayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        captionLayout.orientation = LinearLayout.VERTICAL
        // 16dp of padding on every side of the caption; at density 2 that is 32px.
        val padding = (16 * density).toInt()
        captionLayout.setPadding(padding, padding, padding, padding)
        captionLayout.setBackgroundColor(0x66000000)
        titleView.setTextColor(Color.WHITE)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.maxLines = 4
        captionLayout.addView(titleView)
        captionLayout.addView(textView)
        // Added last, so the caption draws over the media and the overlays, pinned to the bottom.
        addView(captionLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Leaves [headerHeight] px at the top for the storyboard's header; [footerHeight] is the
     * height below it that the page's content fills.
     */
    fun setHeights(headerHeight: Int, footerHeight: Int) {
        this.headerHeight = headerHeight
        this.footerHeight = footerHeight
        (overlayLayer.layoutParams as LayoutParams).topMargin = headerHeight
        (mediaView.layoutParams as LayoutParams).topMargin = headerHeight
        // The margins were changed in place on the existing layout params, which doesn't trigger a
        // new layout by itself.
        requestLayout()
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        // A null item returns before anything changes, so the page keeps showing its previous
        // item.
        feedItem = item ?: return
        tag = item
        // Pages of a multi-page item are see-through: the storyboard's panning image shows behind.
        if (item.isMultiPage) {
            mediaView.visibility = View.GONE
        } else {
            mediaView.visibility = View.VISIBLE
            val image = item.availableImage
            if (image != null) {
                ImageManager.with(context).load(image).into(mediaView)
            }
        }
        // The caption shows on the first page only; later pages carry their overlays alone.
        val showCaption = !item.isMultiPage || index == 0
        val title = item.strippedTitle ?: item.title
        titleView.text = title
        // A blank or missing title hides its view even on a page that shows the caption.
        titleView.visibility = if (showCaption && !title.isNullOrBlank()) View.VISIBLE else View.GONE
        val text = item.plainText
        textView.text = text
        textView.visibility = if (showCaption && !text.isNullOrBlank()) View.VISIBLE else View.GONE
        // The caption box itself hides when neither text shows, so no empty band is drawn.
        captionLayout.visibility = if (titleView.visibility == View.VISIBLE || textView.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        bindOverlays(item)
    }

    private fun bindOverlays(item: FeedItem) {
        // A reused page drops the overlays of its previous item before adding the new ones.
        overlayLayer.removeAllViews()
        // Blank texts are skipped; a single-page item shows all its overlays whatever their page,
        // while a multi-page item shows only those whose page equals index.
        val overlays = item.overlayCustomizations.orEmpty()
            .filter { !it.text.isNullOrBlank() && (!item.isMultiPage || it.page == index) }
        overlays.forEach { overlay -> overlayLayer.addView(overlayView(overlay)) }
        // Overlays start hidden on every bind, and only setCarouselPageActive(true) brings them
        // in.
        overlayLayer.alpha = 0f
    }

    private fun overlayView(overlay: OverlayCustomization): TextView {
        val view = TextView(context)
        view.text = overlay.text
        view.setTextColor(parseColor(overlay.textColor))
        // A size of zero or less, such as one left unset, falls back to 24sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (overlay.textSize > 0f) overlay.textSize else 24f)
        view.setShadowLayer(4f * density, 0f, 0f, Color.BLACK)
        view.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Placed once the layer knows its size: x and y are fractions of it.
        overlayLayer.post {
            // Fractions outside 0..1 are clamped; x = 0.25 on an 800px wide layer puts the view's
            // left edge at 200px.
            view.x = overlay.x.coerceIn(0f, 1f) * overlayLayer.width
            view.y = overlay.y.coerceIn(0f, 1f) * overlayLayer.height
        }
        return view
    }

    private fun parseColor(color: String?): Int =
        try {
            // Null or blank gives white; a string that Color.parseColor rejects throws
            // IllegalArgumentException, which is caught below and also gives white.
            if (color.isNullOrBlank()) Color.WHITE else Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            Color.WHITE
        }

    override fun setCarouselPageActive(active: Boolean) {
        // Cancelling first stops a running fade-in from bringing the overlays back after the page
        // goes inactive.
        overlayLayer.animate().cancel()
        if (active) {
            // Fades from the current alpha, normally 0 after a bind or a deactivation, to fully
            // shown over 400ms.
            overlayLayer.animate().alpha(1f).setDuration(400L).start()
        } else {
            overlayLayer.alpha = 0f
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this
}
