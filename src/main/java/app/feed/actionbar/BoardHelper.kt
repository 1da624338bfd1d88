/*
 * Drives the footer of a small item tile. The constructor flags are fixed for the helper's life:
 * the actions button is shown or hidden once in init, while bind and updateColors run for each
 * item shown.
 */
package app.feed.actionbar

import android.graphics.Color
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import app.R
import app.ads2.SectionActionHandler
import app.feed.video.ValidItem
import flipboard.model.FeedItem
import util.resolveColor

/**
 * The footer of a small item tile: when the user viewed the item ([showTimeViewed]) and the
 * button that opens the section's actions ([showActions]).
 */
class BoardHelper(
    private val itemView: View,
    private val actionHandler: SectionActionHandler,
    private val showTimeViewed: Boolean,
    private val showActions: Boolean,
) {
    private val timeViewedView: TextView = itemView.findViewById(R.id.generic_item_tiny_time_viewed)
    private val actionsButton: View = itemView.findViewById(R.id.generic_item_tiny_actions)

    init {
        actionsButton.visibility = if (showActions) View.VISIBLE else View.GONE
        // Set once here; the click does not depend on the item bound later.
        actionsButton.setOnClickListener { actionHandler.openMagazineCover() }
    }

    /** Shows when [item] was viewed, [timeViewedSeconds] seconds after the epoch ("5 minutes ago"). */
    fun bind(item: ValidItem<FeedItem>, timeViewedSeconds: Long) {
        // Zero or a negative time counts as never viewed.
        if (!showTimeViewed || timeViewedSeconds <= 0) {
            timeViewedView.visibility = View.GONE
            return
        }
        timeViewedView.visibility = View.VISIBLE
        // The time is in seconds, so it is multiplied by 1000 for milliseconds; for example
        // 1700000000 becomes 1700000000000. The text is rounded to whole minutes.
        timeViewedView.text = DateUtils.getRelativeTimeSpanString(
            timeViewedSeconds * 1000,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        )
        // The tag ties the shown time to the item it belongs to.
        timeViewedView.tag = item.id
    }

    /** White text on a custom background colour, the theme's secondary text colour otherwise. */
    fun updateColors(hasCustomBackground: Boolean) {
        val color = if (hasCustomBackground) Color.WHITE else itemView.context.resolveColor(R.attr.app_text_color)
        timeViewedView.setTextColor(color)
    }
}
