/*
 * Keeps the picked sources in a private list and builds its view tree once, in the constructor.
 * Every add or remove rebuilds the rows from that list and then hands the caller a copy. Changes
 * come from addSection, called from outside (for example after a search), and from each row's
 * remove button, which calls removeSection. The add button only passes this presenter to
 * onAddSource, so whoever opens the search can call addSection on it later.
 */
package sourcepicker

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import resources.R

/**
 * The page of board creation where the user picks the sources (topics, magazines, profiles) the
 * new board follows: the picked sources, each with a remove button, and a button that opens
 * search to add more. [onSourcesChanged] gets the whole list after every change; [onAddSource]
 * is asked to open the search.
 */
class SourcePickerPresenter(
    private val activity: FlipboardActivity,
    private val onSourcesChanged: (List<Section>) -> Unit,
    private val onAddSource: (SourcePickerPresenter) -> Unit
) {
    /**
     * Kept in the order sources were picked; addSection never stores two entries that
     * isSameSection matches.
     */
    private val sources = mutableListOf<Section>()
    private val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Starts visible, which matches the empty list before the first render.
     */
    private val emptyText = TextView(activity).apply {
        setText(R.string.source_picker_empty)
        setPadding(padding, padding, padding, padding)
    }

    /**
     * 16 dp in pixels, worked out on every read; at density 2.0 it is 32, and padding / 2 is 16.
     */
    private val padding: Int
        get() = (16 * activity.resources.displayMetrics.density).toInt()

    /** The page's view, to put in the creation screen's flipper. */
    val view: View = ScrollView(activity).apply {
        // view is declared after rows and emptyText because property initializers run in order;
        // declared earlier, it would find them not yet set.
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                setText(R.string.source_picker_header)
                textSize = 18f
                setPadding(padding, padding, padding, padding / 2)
            })
            addView(emptyText)
            addView(rows)
            addView(Button(activity).apply {
                setText(R.string.source_picker_add)
                setOnClickListener { onAddSource(this@SourcePickerPresenter) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(content)
    }

    /** Adds [section] to the picked sources (once) and reports the new list. */
    fun addSection(section: Section) {
        // A section already in the list is ignored, with no render and no callback.
        if (sources.any { it.isSameSection(section) }) return
        sources.add(section)
        render()
        // Passes a copy, so later changes to sources don't alter what the callback received.
        onSourcesChanged(sources.toList())
    }

    /** Takes [section] off the picked sources and reports the new list. */
    fun removeSection(section: Section) {
        // removeAll reports whether anything matched, so removing a section that isn't in the list
        // causes no render and no callback.
        if (sources.removeAll { it.isSameSection(section) }) {
            render()
            onSourcesChanged(sources.toList())
        }
    }

    private fun render() {
        // Rows are rebuilt from scratch on each change rather than updated in place.
        rows.removeAllViews()
        emptyText.visibility = if (sources.isEmpty()) View.VISIBLE else View.GONE
        for (section in sources) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(padding, padding / 2, padding / 2, padding / 2)
            }
            row.addView(TextView(activity).apply {
                text = section.title
                textSize = 16f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(ImageButton(activity).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                contentDescription = activity.getString(R.string.source_picker_remove)
                // Captures this row's section; removeSection matches it by isSameSection, so it
                // removes that entry.
                setOnClickListener { removeSection(section) }
            })
            rows.addView(row)
        }
    }
}
