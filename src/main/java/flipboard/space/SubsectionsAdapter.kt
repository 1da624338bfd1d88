/*
 * Holds the subsection list and a single selected position, where -1 means none. A new list with
 * its selection and callback replaces everything and refreshes all rows. A tap on another row
 * moves the selection, rebinds only the old row, since the tapped holder has already repainted
 * itself, and then passes the chosen link to the callback. A tap on the row that is already
 * selected does nothing.
 */
package flipboard.space

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.flipboard.data.models.ValidSectionLink

internal class SubsectionsAdapter : RecyclerView.Adapter<SubsectionViewHolder>() {

    val subsections = mutableListOf<ValidSectionLink>()
    /**
     * -1 means no subsection is selected, as when bindSubsections finds no match for the author
     * id.
     */
    private var selectedPosition = -1
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null
    private var showUnderline = true

    fun setSubsections(
        newSubsectionsList: List<ValidSectionLink>,
        selectedPosition: Int,
        onSubsectionSelected: (ValidSectionLink) -> Unit
    ) {
        this.onSubsectionSelected = onSubsectionSelected
        this.selectedPosition = selectedPosition
        subsections.clear()
        subsections.addAll(newSubsectionsList)
        // A full refresh is used because both the list and the selected position are replaced.
        notifyDataSetChanged()
    }

    private fun onPositionSelected(selectedPosition: Int) {
        val prevSelectedPosition = this.selectedPosition
        if (prevSelectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition
            // Skipped for -1, since no row was selected before; for example, moving from 2 to 5
            // rebinds row 2 only.
            if (prevSelectedPosition != -1) {
                notifyItemChanged(prevSelectedPosition)
            }
            onSubsectionSelected?.invoke(subsections[selectedPosition])
        }
    }

    fun setShowUnderline(showUnderline: Boolean) {
        this.showUnderline = showUnderline
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = subsections.size

    override fun onBindViewHolder(holder: SubsectionViewHolder, position: Int) {
        return holder.bind(subsections[position], position == selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SubsectionViewHolder(parent, showUnderline, ::onPositionSelected)
}
