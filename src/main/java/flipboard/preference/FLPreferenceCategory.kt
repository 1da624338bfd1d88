/*
 * Decides at each bind whether the header row of an untitled category is shown or shrunk to
 * nothing. Both switches, isCollapsible and the category-header flag, call notifyChanged only when
 * their value really changes, and that makes the list rebind the row. onBindViewHolder then hides
 * the row only when the category is collapsible, is not a header and has no title.
 */
package flipboard.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A group of settings. A category without a title either takes no room at all
 * ([isCollapsible]: its entries just follow the ones before) or, as a category header
 * ([setCategoryHeader]), keeps an empty header row that sets it apart from the group above.
 */
open class FLPreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : PreferenceCategory(context, attrs) {

    /** Whether the header row disappears when the category has no title. */
    var isCollapsible: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                notifyChanged()
            }
        }

    private var categoryHeader: Boolean = false

    /** Whether the header row is shown even without a title, as a gap above the group. */
    fun setCategoryHeader(isHeader: Boolean) {
        if (categoryHeader != isHeader) {
            categoryHeader = isHeader
            notifyChanged()
        }
    }

    fun isCategoryHeader(): Boolean = categoryHeader

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Example: collapsible, not a header and an empty title hides the row. Giving the category
        // a title or making it a header shows the row again.
        val hideHeader = isCollapsible && !categoryHeader && title.isNullOrEmpty()
        val itemView = holder.itemView
        // Rows are recycled, so both states are set every time.
        itemView.visibility = if (hideHeader) View.GONE else View.VISIBLE
        // Height 0 together with GONE keeps the row from taking any space. Layout params are
        // created here when the view has none yet.
        itemView.layoutParams = (itemView.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )).apply {
            height = if (hideHeader) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
