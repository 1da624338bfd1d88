/*
 * Lays out a feed item's image and a vertical text block (label, title, excerpt, source) by hand,
 * as a ViewGroup with two children. Binding flows from bindItem or bind through show into
 * bindFeedItem. That method fills the texts and starts the image load, and subclasses extend it
 * and steer it through showsImage, excerptLines and imageFor. isFullBleed and isInverted are
 * shared state: applyColors turns them into text colors and a text backing, and onMeasure and
 * onLayout read them to put the text under the image or over its bottom edge.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import res.R
import ui.colorFromAttribute

/**
 * The common view of an item on a section page: its image with the title, an excerpt and the
 * source under it. A full-bleed view lets the image fill the whole area and lays the text over
 * its bottom. The kinds of item views build on it and choose what they show.
 */
open class PageItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs), ChildViewHolder {

    /**
     * The image and the text block are the only direct children, and onMeasure and onLayout place
     * just these two.
     */
    protected val imageView = ImageView(context)
    protected val textBlock = LinearLayout(context)
    protected val labelView = TextView(context)
    protected val titleView = TextView(context)
    protected val excerptView = TextView(context)
    protected val attributionView = TextView(context)

    /**
     * The item shown last; show compares against it by identity to skip a second bind.
     */
    private var feedItem: FeedItem? = null
    protected var boundSection: Section? = null
        private set

    /** The image fills the view and the text lies over it. */
    var isFullBleed = false
        private set

    /** Light text on a dark page. */
    var isInverted = false
        private set

    /** Whether the image is shown at all (text-only kinds turn it off). */
    protected open val showsImage: Boolean = true

    /** How many lines of excerpt are shown; 0 hides the excerpt. */
    protected open val excerptLines: Int = 3

    init {
        imageView.id = R.id.image_view
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(imageView)
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        textBlock.orientation = LinearLayout.VERTICAL
        // The text block gets half the side padding above and below, so a 16 px padding leaves 8
        // px.
        textBlock.setPadding(padding, padding / 2, padding, padding / 2)
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        labelView.isAllCaps = true
        labelView.visibility = GONE
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        titleView.maxLines = 4
        titleView.ellipsize = TextUtils.TruncateAt.END
        excerptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        excerptView.ellipsize = TextUtils.TruncateAt.END
        attributionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        attributionView.maxLines = 1
        textBlock.addView(labelView)
        textBlock.addView(titleView)
        textBlock.addView(excerptView)
        textBlock.addView(attributionView)
        addView(textBlock)
        // Sets the starting colors for a normal view; later changes to the two flags call this
        // again.
        applyColors()
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bindItem(originSection: Section?, section: Section?, item: FeedItem?) {
        show(section, item)
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        show(section, item)
    }

    // A page binds its views through both calls; the same item is shown once.
    private fun show(section: Section?, item: FeedItem?) {
        // Identity checks: an equal but new item object, or the same item under another section,
        // is bound again. A null item leaves the view as it was.
        if (item != null && (item !== feedItem || section !== boundSection)) {
            bindFeedItem(section, item)
        }
    }

    /** Shows [item]; the kinds of item views add their own parts after calling this. */
    protected open fun bindFeedItem(section: Section?, item: FeedItem) {
        // Stored before the texts are filled, so getItem and subclasses see the new item while
        // they add their parts.
        feedItem = item
        boundSection = section
        setTitle(item.strippedTitle ?: item.title)
        // The excerpt comes from the stripped excerpt, then the plain text, then the raw text. It
        // is hidden when excerptLines is 0 or the text is blank.
        val excerpt = item.strippedExcerptText ?: item.plainText ?: item.text
        if (excerptLines > 0 && !excerpt.isNullOrBlank()) {
            excerptView.text = excerpt
            excerptView.maxLines = excerptLines
            excerptView.visibility = VISIBLE
        } else {
            excerptView.visibility = GONE
        }
        // The source line prefers the author's section title, then the author's name, then the
        // domain; if all are blank it is hidden.
        val source = item.authorSectionLink?.title ?: item.authorDisplayName ?: item.sourceDomain
        setTextOrHide(attributionView, source)
        // showsImage is read on every bind, so a kind that returns false always gets a cleared,
        // hidden image.
        loadImage(if (showsImage) imageFor(item) else null)
    }

    /** The image shown for [item]: its own, or the one of the item it refers to. */
    protected open fun imageFor(item: FeedItem): Image? = item.availableImage ?: item.refersTo?.availableImage

    /**
     * A null image clears the old drawable so no earlier picture stays, and hides the view, which
     * onMeasure then treats as a text-only layout. requestLayout is needed because the image's
     * visibility changes the measured height.
     */
    protected fun loadImage(image: Image?) {
        if (image == null) {
            imageView.setImageDrawable(null)
            imageView.visibility = GONE
        } else {
            imageView.visibility = VISIBLE
            ImageManager.with(context).load(image).into(imageView)
        }
        requestLayout()
    }

    protected fun setTitle(title: CharSequence?) {
        setTextOrHide(titleView, title)
    }

    /** A small line over the title (the kind of item, a number...). */
    protected fun setLabel(label: CharSequence?) {
        setTextOrHide(labelView, label)
    }

    /**
     * Blank text (null, empty or only whitespace) hides the view instead of leaving an empty line
     * in the text block.
     */
    protected fun setTextOrHide(view: TextView, text: CharSequence?) {
        if (text.isNullOrBlank()) {
            view.visibility = GONE
        } else {
            view.text = text
            view.visibility = VISIBLE
        }
    }

    /**
     * Both the colors and the placement depend on this flag, so it recolors and requests a new
     * layout.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        isFullBleed = fullBleed
        applyColors()
        requestLayout()
    }

    /**
     * Only the colors depend on inversion, so no new layout is requested.
     */
    fun setInverted(inverted: Boolean) {
        isInverted = inverted
        applyColors()
    }

    protected open fun applyColors() {
        // Full bleed forces white text even on a light page, because the text then lies on the
        // image.
        val light = isInverted || isFullBleed
        val primary = if (light) Color.WHITE else colorFromAttribute(context, R.attr.textPrimary)
        // Keeps the primary color's RGB and sets its alpha to 0xB3, about 70 percent opacity; for
        // example, white 0xFFFFFFFF becomes 0xB3FFFFFF.
        val secondary = (primary and 0x00FFFFFF) or (0xB3 shl 24)
        titleView.setTextColor(primary)
        labelView.setTextColor(secondary)
        excerptView.setTextColor(secondary)
        attributionView.setTextColor(secondary)
        // Full bleed puts half-transparent black (alpha 0x80) behind the text so the white text
        // stays readable over the image.
        textBlock.setBackgroundColor(if (isFullBleed) 0x80000000.toInt() else Color.TRANSPARENT)
    }

    /**
     * The width is always taken as given. The text block is measured first, because the image
     * height below depends on it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The text gets exactly the full width and at most the offered height, or any height when
        // the parent sets no limit.
        textBlock.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, if (heightMode == MeasureSpec.UNSPECIFIED) MeasureSpec.UNSPECIFIED else MeasureSpec.AT_MOST)
        )
        val textHeight = textBlock.measuredHeight
        val totalHeight: Int
        if (imageView.visibility == GONE) {
            // Without an image, the view is the text's own height when unbounded, and otherwise
            // the whole offered height.
            totalHeight = if (heightMode == MeasureSpec.UNSPECIFIED) textHeight else height
        } else {
            // With unbounded height the image gets a 16:9 box, so a width of 1080 gives 607 px.
            // With full bleed it gets the whole height. Otherwise it gets what the text leaves
            // (1200 - 400 = 800), and never less than 0.
            val imageHeight = when {
                heightMode == MeasureSpec.UNSPECIFIED -> width * 9 / 16
                isFullBleed -> height
                else -> (height - textHeight).coerceAtLeast(0)
            }
            imageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
            )
            // When unbounded, a full-bleed view is only as tall as the image because the text lies
            // over it; otherwise it is the image plus the text. When bounded, the view takes the
            // whole offered height.
            totalHeight = if (heightMode == MeasureSpec.UNSPECIFIED) {
                if (isFullBleed) imageHeight else imageHeight + textHeight
            } else {
                height
            }
        }
        setMeasuredDimension(width, totalHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val textHeight = textBlock.measuredHeight
        if (imageView.visibility != GONE) {
            // The image is always placed at the top, across the view's full width.
            imageView.layout(0, 0, width, imageView.measuredHeight)
        }
        // The text top is 0 with no image, the bottom edge minus the text height for full bleed
        // (1200 - 400 = 800), and otherwise just under the image.
        val textTop = when {
            imageView.visibility == GONE -> 0
            isFullBleed -> height - textHeight
            else -> imageView.measuredHeight
        }
        textBlock.layout(0, textTop, width, textTop + textHeight)
    }
}
