/*
 * Builds a section picker in code: a query field over a scrolling column of text rows. Each edit
 * of the field calls search, which cancels the previous request, waits for a pause in typing and
 * queries the server; showResults then replaces the column with one row per result, or a single
 * no-results row. The pending Disposable is the only state shared between edits, and results are
 * handled on the main thread.
 */
package search

import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.events.DefaultObserver
import com.flipboard.networking.flap.data.SearchResultCategory
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import res.R
import ui.colorFromAttribute

/**
 * A section search: a query field and the matching sections under it, found on the server as the
 * user types. Picking a result hands its section to [onSectionSelected]. With [sectionsOnly],
 * story results are left out. [initialQuery] fills the field at first.
 */
class SectionSearchView(
    private val activity: FlipboardActivity,
    initialQuery: String?,
    private val sectionsOnly: Boolean,
    private val onSectionSelected: (Section) -> Unit
) {
    private val queryField = EditText(activity)
    private val results = LinearLayout(activity)
    /**
     * The latest search request, disposed by the next edit so an older, slower reply cannot
     * overwrite newer results.
     */
    private var pending: Disposable? = null

    /** The view to show: the query field over the scrolling results. */
    val view: View

    init {
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        val padding = activity.resources.getDimensionPixelSize(R.dimen.section_padding)
        root.setPadding(padding, padding, padding, padding)
        queryField.setHint(R.string.search_bar_hint)
        queryField.setSingleLine()
        root.addView(queryField, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        results.orientation = LinearLayout.VERTICAL
        val scroller = ScrollView(activity)
        scroller.addView(results)
        // Height 0 with weight 1 makes the results fill the space left under the field.
        root.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        view = root
        queryField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                search(s?.toString().orEmpty())
            }
        })
        // Set after the watcher is added, so an initial query is searched at once.
        if (!initialQuery.isNullOrEmpty()) {
            queryField.setText(initialQuery)
        }
    }

    /**
     * Example: typing a, b and c less than 300 ms apart disposes the waits for "a" and "ab" before
     * they subscribe, so only the trimmed "abc" reaches the server, asking for at most 20 results;
     * a failure shows the no-results row.
     */
    private fun search(query: String) {
        // Runs before the blank check, so clearing the field also stops a pending request.
        pending?.dispose()
        if (query.isBlank()) {
            results.removeAllViews()
            return
        }
        // Waits for a pause in typing, so not every key press becomes a request.
        pending = FlipboardManager.instance.flapClient.client.searchSectionsWithCount(query.trim(), MAX_RESULTS)
            .delaySubscription(TYPING_PAUSE_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ stream -> showResults(stream.stream.orEmpty()) }, { showResults(emptyList()) })
    }

    private fun showResults(categories: List<SearchResultCategory>) {
        results.removeAllViews()
        // With sectionsOnly the "story" category is dropped; otherwise every category is kept.
        val shown = categories.filter { !sectionsOnly || it.category != "story" }
        var any = false
        for (category in shown) {
            for (result in category.searchResultItems.orEmpty()) {
                // Results without an id are skipped; the title falls back from display name to
                // username to the id itself.
                val id = result.id ?: continue
                val title = result.displayName ?: result.username ?: id
                any = true
                results.addView(row(title) {
                    // The section is found or created only when a row is tapped, not while
                    // listing.
                    val section = FlipboardManager.instance.user.findOrCreateSection(id, category.category, title, "flipboard", result.imageUrl, false)
                    onSectionSelected(section)
                })
            }
        }
        // any stays false when every category was empty or every result lacked an id.
        if (!any) {
            results.addView(row(activity.getString(R.string.no_results), null))
        }
    }

    private fun row(text: String, onClick: (() -> Unit)?): TextView {
        val row = TextView(activity)
        row.text = text
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        row.setTextColor(colorFromAttribute(activity, R.attr.textPrimary))
        // Half the section padding goes above and below each row.
        val padding = activity.resources.getDimensionPixelSize(R.dimen.section_padding) / 2
        row.setPadding(0, padding, 0, padding)
        // Rows without an action, such as the no-results row, get no listener and so are not
        // clickable.
        if (onClick != null) row.setOnClickListener { onClick() }
        return row
    }

    companion object {
        private const val MAX_RESULTS = 20
        private const val TYPING_PAUSE_MS = 300L
    }
}
