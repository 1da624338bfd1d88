/*
 * Lays out, one above the other, a text line about the activity and a child view below it that
 * takes the remaining height. bindItem and bind both go through show. show takes the line from the
 * first item in referredByItems, or else from the item itself. It binds the child to the item's
 * refersTo, or else to the item itself. The child has to be set with setChildView before binding,
 * because show binds only the child that is present.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R
import ui.colorFromAttribute

/**
 * An activity item ("X flipped this"): a line saying who did what, over the view of the item the
 * activity refers to.
 */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), ChildViewHolder {
    private val activityLine = TextView(context)
    private var childView: ChildViewHolder? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        // Vertical padding is half the horizontal padding, so the line sits close to the child
        // below it.
        activityLine.setPadding(padding, padding / 2, padding, padding / 2)
        activityLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        activityLine.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
        addView(activityLine, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The view of the referred item, shown under the activity line. */
    fun setChildView(childViewHolder: ChildViewHolder) {
        // Removes the previous child first, so the layout never holds two children at once.
        childView?.let { removeView(it.view) }
        childView = childViewHolder
        val view = childViewHolder.view
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        // Height 0 with weight 1 lets the child fill whatever height the line leaves free.
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bindItem(originSection: Section?, section: Section?, item: FeedItem?) {
        show(originSection, section, item)
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        show(sectionTemplate, section, item)
    }

    private fun show(originSection: Section?, section: Section?, item: FeedItem?) {
        // The page binds the referred item, which the child shows; the line describes the activity.
        val activity = if (item?.referredByItems?.isNotEmpty() == true) item.referredByItems.first() else item
        feedItem = item
        // The display name is preferred over the username; the title is used only when neither
        // exists.
        val who = activity?.authorDisplayName ?: activity?.authorUsername
        activityLine.text = who ?: activity?.strippedTitle
        // GONE collapses an empty line, so the child takes the whole height.
        activityLine.visibility = if (activityLine.text.isNullOrEmpty()) GONE else VISIBLE
        val referred = item?.refersTo ?: item
        if (referred != null) {
            // Without a child view nothing is bound, and a later setChildView doesn't bind the
            // stored item.
            childView?.bindItem(originSection, section, referred)
        }
    }

    /**
     * With no child the answer is false, so a swipe goes to the page.
     */
    override fun canScrollBy(offset: Int): Boolean = childView?.canScrollBy(offset) ?: false
}
