/*
 * Shows one subsection title. The title gets the primary text colour when selected and the
 * secondary one otherwise, and the underline shows only when the row is selected and underlines
 * are on. A tap marks the row selected at once and then reports its adapter position to the
 * adapter, which rebinds the row that was selected before.
 */
package flipboard.space

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.flipboard.data.models.ValidSectionLink

import flipboard.R

import extensions.getAttrColor

internal class SubsectionViewHolder(
    parent: ViewGroup,
    private val showUnderline: Boolean,
    onPositionSelected: (Int) -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.item_library_subsection, parent, false)
) {
    private val selectedColor = itemView.context.getAttrColor(R.attr.textPrimary)
    private val unselectedColor = itemView.context.getAttrColor(R.attr.textSecondary)
    private val titleText: TextView = itemView.findViewById(R.id.topic_space_subsections_bar_title_text)
    private val underline: View = itemView.findViewById(R.id.topic_space_subsections_bar_title_underline)

    init {
        // The row repaints itself before reporting, so the adapter only needs to rebind the
        // previously selected row.
        titleText.setOnClickListener { updateSelection(true).run { onPositionSelected(adapterPosition) } }
    }

    private fun updateSelection(isSelected: Boolean) {
        titleText.setTextColor(if (isSelected) selectedColor else unselectedColor)
        // INVISIBLE rather than GONE keeps the underline's space, so the row's size doesn't change
        // when selection changes.
        underline.visibility = if (showUnderline && isSelected) View.VISIBLE else View.INVISIBLE
    }

    fun bind(subsection: ValidSectionLink, isSelected: Boolean) = updateSelection(isSelected).run {
        titleText.text = subsection.title
    }
}
