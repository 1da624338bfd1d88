/*
 * Builds the picker's whole view once, in the constructor, from the topics the current user
 * follows at that moment. Each row's check mark reflects isSelected as it was at build time. A
 * click asks isSelected again and reports only topics that aren't selected, one topic per call to
 * onTopicsPicked. The search row only calls onSearch; showing results is up to the caller.
 */
package topics

import android.util.TypedValue
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.isTopic
import res.R
import ui.colorFromAttribute

/**
 * Lets the user pick a topic to add somewhere: the topics they follow, each marked when
 * [isSelected] says it is already added, and a search row (which runs [onSearch]) for others.
 * Picking a topic not yet added hands it to [onTopicsPicked].
 */
class TopicPicker(
    private val activity: FlipboardActivity,
    private val onTopicsPicked: (List<Section>) -> Unit,
    private val isSelected: Section.() -> Boolean,
    private val onSearch: () -> Unit
) {
    /** The view to show: the search row over the list of topics. */
    val view: View

    init {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        // The same padding goes around the picker and, halved, above and below each topic row.
        val padding = activity.resources.getDimensionPixelSize(R.dimen.section_padding)
        root.setPadding(padding, padding, padding, padding)
        val textColor = colorFromAttribute(activity, R.attr.textPrimary)

        val searchRow = TextView(activity)
        searchRow.setText(R.string.search_bar_hint)
        searchRow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        searchRow.setTextColor(textColor)
        searchRow.setPadding(0, padding, 0, padding)
        searchRow.setOnClickListener { onSearch() }
        root.addView(searchRow)

        val list = LinearLayout(activity)
        list.orientation = LinearLayout.VERTICAL
        // Read once, so topics followed later don't appear until a new picker is built.
        val topics = FlipboardManager.instance.user.sections.filter { it.isTopic }
        for (topic in topics) {
            val row = CheckedTextView(activity)
            row.text = topic.title
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            row.setTextColor(textColor)
            row.setPadding(0, padding / 2, 0, padding / 2)
            // Set once here; a click doesn't change the mark.
            row.isChecked = topic.isSelected()
            row.setCheckMarkDrawable(android.R.drawable.checkbox_off_background)
            // Switches to the checked drawable only for rows already selected, so the drawable
            // matches isChecked.
            if (row.isChecked) row.setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
            row.setOnClickListener {
                // A topic already added stays as it is; the others are added.
                if (!topic.isSelected()) {
                    onTopicsPicked(listOf(topic))
                }
            }
            list.addView(row)
        }
        val scroller = ScrollView(activity)
        scroller.addView(list)
        // Height 0 with weight 1: the list takes the height left below the search row and scrolls
        // within it.
        root.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // view is a val assigned in init, so every path through this block must set it.
        view = root
    }
}
