/*
 * Adapts a fixed list of section item view models to RecyclerView rows, creating each row as an
 * ActionBarViewHolder for the given section.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import feed.ActionBarViewHolder
import app.feed.actionbar.SectionItemViewModel
import flipboard.service.Section
import app.ads2.SectionActionHandler

class MagazineListAdapter(
        private val section: Section,
        private val actionHandler: SectionActionHandler,
        private val magazineList: List<SectionItemViewModel>) : RecyclerView.Adapter<ActionBarViewHolder>() {
    override fun getItemCount(): Int {
        return magazineList.size
    }

    override fun onBindViewHolder(holder: ActionBarViewHolder, position: Int) {
        // Only the title changes per position; the handler, the false flag and the "pagebox"
        // argument are the same for every row.
        holder.bind(magazineList[position].title, actionHandler, false, "pagebox")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionBarViewHolder {
        return ActionBarViewHolder.create(section, parent)
    }
}
