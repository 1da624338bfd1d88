/*
 * Renders a HeaderListItem's title in a row inflated from the player feed header layout, whose
 * title TextView is looked up once when the holder is created.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.applyText

class HeaderViewHolder(parent: ViewGroup) : RecyclerItemViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.player_feed_header, parent,
        false)
) {
    private val titleView: TextView = itemView.findViewById(IdRes.player_feed_header_title)

    override fun bind(item: ListItem) {
        // The cast throws ClassCastException for any other ListItem, so only HEADER rows may be
        // bound here.
        applyText(titleView, (item as HeaderListItem).title)
    }
}
