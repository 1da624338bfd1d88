/*
 * RecyclerView adapter that shows a fixed section and list of feed items as ActionBarHolder rows.
 * Every holder is built the same way for that section, ignoring viewType, then bound with the item
 * at its position, the label "magazine" and false.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.service.Section
import viewholder.ActionBarHolder

class MagazineAdapter(private val section: Section, private val magazineList: List<FeedItem>) : RecyclerView.Adapter<ActionBarHolder>() {

    override fun getItemCount(): Int = magazineList.size

    override fun onBindViewHolder(holder: ActionBarHolder, position: Int) {
        holder.bind(magazineList[position], "magazine", false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionBarHolder {
        return ActionBarHolder.create(section, parent, true)
    }
}
