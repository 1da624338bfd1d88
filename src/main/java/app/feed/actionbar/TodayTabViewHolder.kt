/*
 * Binds a today header entry into the today tab layout. The title shows a greeting built from the
 * context rather than the entry's own title, and the description shows the entry's cover
 * description through showText.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.FeedTextFormatter
import flipboard.service.Section
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.showText

class TodayTabViewHolder(parent: ViewGroup) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_today_tab, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(IdRes.feed_header_today_tab_title)
    private val descriptionView = itemView.findViewById<TextView>(IdRes.feed_header_today_tab_description)
    /**
     * Set on each bind; reading it before the first bind throws.
     */
    private lateinit var sectionHeaderItem: TodayHeaderItem

    override fun bind(packageItem: PackageItem, section: Section) {
        // bind must be given a TodayHeaderItem; any other entry fails this cast.
        sectionHeaderItem = packageItem as TodayHeaderItem
        titleView.text = FeedTextFormatter.buildGreeting(itemView.context)
        descriptionView.run {
            showText(this, sectionHeaderItem.coverDescription)
        }
    }
}
