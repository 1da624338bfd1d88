/*
 * Sealed holder types for tab pages: one wraps a layout containing a ListView, the other a
 * CarouselPage's view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import core.R

sealed class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    class ListViewHolder(itemView: View) : TabViewHolder(itemView) {
        /**
         * The !! throws if the layout lacks explore_tab_list_view.
         */
        val listView = itemView.findViewById<ListView>(R.id.explore_tab_list_view)!!
    }

    class PresenterViewHolder(val presenter: CarouselPage) : TabViewHolder(presenter.view)

    companion object
}
