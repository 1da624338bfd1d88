/*
 * Builds a horizontal row in code from a round avatar and a one-line name, then fills it from a
 * feed item. Each bind method picks which item's author to show and returns the item whose caption
 * goes with it. Both go through bindAuthor, which either clears the row or loads that author's
 * name and picture.
 */
package flipboard.gui.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import extensions.getColorCompat
import util.getThemeColor
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row at the top of an [ItemActionBar] naming who brought the item into the feed: the avatar
 * and name of the person who flipped it, or of the author of a status update.
 */
class ItemActionBarAttribution @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val avatarView = ImageView(context)
    private val nameView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The avatar is a 24dp square in pixels; at density 3 that is 72px, and the name's start
        // margin below is a third of it, 24px.
        val avatarSize = (resources.displayMetrics.density * 24).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize))
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        // Width 0 with weight 1 lets the name take whatever width the avatar leaves, ellipsized at
        // the end when it is too long.
        val nameParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        nameParams.marginStart = avatarSize / 3
        addView(nameView, nameParams)
        // Gives the name its normal theme colour until a caller inverts it.
        setInverted(false)
    }

    /**
     * Shows the person who flipped [item] into [section]. Returns that flip, whose caption the bar
     * shows, or null when the item was not flipped (the row is then left empty).
     */
    fun bindItemAttribution(section: Section, item: FeedItem): FeedItem? {
        val flip = item.flipAttributionItem
        // With no flip, the item itself is passed with show set to false, so the row is cleared
        // rather than left showing an earlier binding.
        bindAuthor(flip ?: item, flip != null)
        return flip
    }

    /** Shows the author of the status update [item]; its own text is the caption. */
    fun bindStatusAttribution(section: Section, item: FeedItem): FeedItem? {
        bindAuthor(item, true)
        return item
    }

    fun setInverted(inverted: Boolean) {
        nameView.setTextColor(
            if (inverted) context.getColorCompat(R.color.text_inverted) else context.getThemeColor(R.attr.text_primary)
        )
    }

    private fun bindAuthor(author: FeedItem, show: Boolean) {
        // Both the text and the image are cleared, so a reused row never keeps the previous
        // person.
        if (!show) {
            nameView.text = null
            avatarView.setImageDrawable(null)
            return
        }
        nameView.text = author.authorDisplayName
        ImageManager.newBuilder(context).circleCrop()
            .placeholder(R.drawable.ic_default_avatar_placeholder)
            .load(author.authorImage)
            .into(avatarView)
    }
}
