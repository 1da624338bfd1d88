/*
 * Stacks a section page's header views vertically. The order is the toolbar at the top, then any
 * type header, the title, the updated-time line, the subsection bar and, last, the separator.
 * Views added later are placed by the current index of the title or separator, so this order holds
 * whichever is added first. Text, separator and background colors come from two flags, inverted
 * and overlay, and are applied again whenever either flag or the toolbar changes.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import flipboard.space.QuaraVanSubsectionsBar
import res.R
import ui.colorFromAttribute
import viewstate.ViewStateHolder

/**
 * The header on top of a [SectionPage]: the section toolbar (once the page has one), the title,
 * the time of the last update, an optional subsection bar and a separator line.
 */
class SectionPageHeader(context: Context) : LinearLayout(context) {

    /** The toolbar shown in the header; taken out again when the page is destroyed. */
    var toolbar: Toolbar? = null
        private set

    private val titleView = TextView(context)
    private val updatedView = TextView(context)
    private var subsectionsBar: QuaraVanSubsectionsBar? = null
    private val separator = View(context)
    private var style = SectionPage.HeaderStyle.NORMAL
    private var inverted = false
    private var overlay = false

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        titleView.setPadding(padding, padding / 2, padding, 0)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleView.maxLines = 1
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        updatedView.setPadding(padding, 0, padding, padding / 2)
        updatedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        updatedView.visibility = GONE
        addView(updatedView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The separator is one device-independent pixel high, cut to whole pixels and at least 1:
        // density 2.75 gives 2 px, density 0.75 gives 1 px.
        addView(separator, LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, (resources.displayMetrics.density).toInt())))
        // Sets the colors for the starting flags, both false.
        applyColors()
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setTitleVisible(visible: Boolean) {
        titleView.visibility = if (visible) VISIBLE else GONE
    }

    fun setSeparatorVisible(visible: Boolean) {
        separator.visibility = if (visible) VISIBLE else GONE
    }

    /** Shows "updated ... ago" for [time] (ms); 0 hides the line. */
    fun setUpdatedTime(time: Long) {
        // Zero or a negative time hides the line rather than showing a date near 1970.
        if (time <= 0) {
            updatedView.visibility = GONE
        } else {
            // With a minimum resolution of a minute, times only seconds back are not given in
            // seconds.
            updatedView.text = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            updatedView.visibility = VISIBLE
        }
    }

    fun setStyle(style: SectionPage.HeaderStyle) {
        this.style = style
        // Special and profile headers leave the title to the cover below them.
        titleView.visibility = if (style == SectionPage.HeaderStyle.NORMAL || style == SectionPage.HeaderStyle.PLAIN) VISIBLE else GONE
        // PLAIN always hides the separator; the other styles keep what setSeparatorVisible last
        // set.
        separator.visibility = if (style == SectionPage.HeaderStyle.PLAIN) GONE else separator.visibility
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        applyColors()
    }

    /** An overlay header lies over full-bleed content, so it has no background of its own. */
    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
        applyColors()
    }

    private fun applyColors() {
        // Either flag means light text on a dark or image background.
        val light = inverted || overlay
        val textColor = if (light) Color.WHITE else colorFromAttribute(context, R.attr.textPrimary)
        titleView.setTextColor(textColor)
        updatedView.setTextColor(textColor)
        toolbar?.setTitleTextColor(textColor)
        // The mask cuts the alpha byte to at most 0x1F, so a fully opaque text color becomes a
        // line at about 12% opacity.
        separator.setBackgroundColor(if (light) Color.TRANSPARENT else colorFromAttribute(context, R.attr.textPrimary) and 0x1FFFFFFF)
        // Only the overlay case sets a background here.
        if (overlay) setBackgroundColor(Color.TRANSPARENT)
    }

    /** Puts [toolbar] at the top of the header, in place of any earlier one. */
    fun setToolbar(toolbar: Toolbar) {
        val old = this.toolbar
        // Setting the same toolbar again does nothing, so it is never added twice.
        if (old === toolbar) return
        // The removeView override below also clears the field before the new toolbar is stored.
        if (old != null) removeView(old)
        this.toolbar = toolbar
        addView(toolbar, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The toolbar carries the title from now on.
        titleView.visibility = GONE
        applyColors()
    }

    /** Shows [view], the header of the section's type (topic, profile, community), under the toolbar. */
    fun setTypeHeader(view: View) {
        // Inserted at the title's index, the view goes just above the title and below any toolbar.
        addView(view, indexOfChild(titleView), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun removeView(view: View?) {
        super.removeView(view)
        // Keeps the field in step when the toolbar is removed from outside, as on page
        // destruction.
        if (view === toolbar) toolbar = null
    }

    /** Shows the subsection bar with [subsections] under the title; none hides it. */
    fun bindSubsections(
        subsections: List<ValidSectionLink>?,
        selectedId: String?,
        state: ViewStateHolder.ParcelState?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        if (subsections.isNullOrEmpty()) {
            // The bar is only hidden and kept for reuse.
            subsectionsBar?.visibility = GONE
            return
        }
        // Created once and placed just above the separator, so it sits under the title and
        // updated-time line.
        val bar = subsectionsBar ?: QuaraVanSubsectionsBar(context).also {
            subsectionsBar = it
            addView(it, indexOfChild(separator), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        bar.visibility = VISIBLE
        // A null selection callback makes taps on the bar do nothing here.
        bar.bindSubsections(subsections, selectedId, state) { onSubsectionSelected?.invoke(it) }
    }
}
