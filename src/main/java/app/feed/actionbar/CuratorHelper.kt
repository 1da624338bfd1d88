/*
 * Makes the curator name on a small tile open the item's section link. The link comes from the
 * item's attribution first, then from its author, and the name stays inert when neither gives one.
 */
package app.feed.actionbar

import android.view.View
import android.widget.TextView
import app.R
import app.ads2.SectionActionHandler
import app.feed.video.Attributed
import app.feed.video.AuthorInterface
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * The curator line of a small item tile: a tap on the curator's name opens the section of the
 * item's author, when the item knows it.
 */
class CuratorHelper(itemView: View, private val actionHandler: SectionActionHandler) {
    private val curatorNameView: TextView = itemView.findViewById(R.id.storyboard_item_curator_name)

    fun bind(item: ValidItem<FeedItem>) {
        // Attributed is checked first, so an item that is both uses its attribution link.
        val link: ValidSectionLink? = when (item) {
            is Attributed -> item.sectionLink
            is AuthorInterface -> item.authorLink
            else -> null
        }
        if (link != null) {
            curatorNameView.setOnClickListener { actionHandler.onSectionLinkClicked(link) }
        } else {
            // Setting a listener makes a view clickable, so a recycled view also needs clickable
            // cleared to stop it from still reacting to taps.
            curatorNameView.setOnClickListener(null)
            curatorNameView.isClickable = false
        }
    }
}
