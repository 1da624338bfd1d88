/*
 * Inflates the player feed more videos layout as a row; bind leaves it unchanged.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import res.R.layout as LayoutRes

class VideoViewHolder(parent: ViewGroup) : RecyclerItemViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.player_feed_more_videos, parent,
                false)
) {
    override fun bind(item: ListItem) {

    }
}
