/*
 * Shows the publisher attribution text of a bound feed item, with an optional high-quality icon
 * before it. bind stores the section and item, and setInverted stores the color mode. Both lead
 * into updateText, which rebuilds the whole text from the stored values, so a caller never has to
 * bind again after a color change.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import res.R.attr as ThemeColorRes
import util.getColorFromRes
import util.getDrawableFromRes
import util.getThemeColor

/**
 * A view which displays the publisher attribution for the feed
 * item. This view can be optionally inverted.
 */
class AttributionPublisher(context: Context, attrs: AttributeSet) : FLTextView(context, attrs), AttributionView {
    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted = false
    /**
     * The icon is loaded once per view, when it is first needed, and every later bind reuses it.
     */
    private val highContentQualityIcon: Drawable by lazy {
        getDrawableFromRes(context, DrawableRes.high_content_quality_icon)
    }

    init {

        compoundDrawablePadding = resources.getDimensionPixelSize(DimenRes.attribution_publisher_drawable_padding)
    }

    override fun bind(section: Section?, item: FeedItem) {
        feedItem = item
        this.section = section
        // Only the exact string "high" shows the icon. Any other value, including null, clears an
        // icon left from an earlier bind.
        val icon = if (item.contentQuality == "high") highContentQualityIcon else null
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        // An unchanged value returns early, so the text is not rebuilt for nothing.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }

    private fun updateText() {
        val color = if (inverted) getColorFromRes(context, ColorRes.inverted_text) else getThemeColor(context, ThemeColorRes.attribution_text_color)
        setTextColor(color)
        // The chosen color is also passed to buildAttributionText. Section and item can still be
        // null here if setInverted runs before bind.
        val source = Tracer.buildAttributionText(context, section, feedItem, color, true, true, true)
        text = source
    }

}
