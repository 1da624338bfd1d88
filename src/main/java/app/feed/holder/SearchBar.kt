/*
 * A toolbar view that switches between a title mode, showing the title, search button and clear
 * button, and a search mode, showing a text field with the keyboard. Typing updates the clear icon
 * at once. After 500 ms with no new change, SearchTextForwarder passes the text to
 * searchTextChangedCallback on the main thread. Entering and leaving search mode each submit a
 * usage event, and leaving uses searchStartTime, set on entry, to report time spent. The back
 * button first collapses search and calls onClickBack only when search was already closed.
 */
package app.feed.holder

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.jakewharton.rxbinding3.widget.textChanges
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.BrowserLauncher
import extensions.getColorCompat
import extensions.getDrawableCompat
import util.hideKeyboard
import extensions.observeOnMain

class SearchBar(context: Context) : FrameLayout(context) {

    private val backButton: View
    val searchButton: View
    val clearButton: View
    internal val searchEditText: TextView
    internal val clearIcon: Drawable
    val titleView: TextView
    /**
     * A value of -1 means no search session is running; entering search stores the current time
     * and leaving resets it to -1, so time spent is reported only for a session that started here.
     */
    private var searchStartTime = -1L

    /** callback to expose search text **/
    var searchTextChangedCallback: ((String?) -> Unit)? = null

    /** callback for when search mode enabled/disabled */
    var searchModeToggled: ((Boolean) -> Unit)? = null

    /** callback for when back button pressed **/
    var onClickBack: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes.search_bar, this)

        backButton = findViewById(IdRes.back_button)
        searchButton = findViewById(IdRes.search_button)
        clearButton = findViewById(IdRes.clear_button)
        searchEditText = findViewById(IdRes.search_edit_text)
        titleView = findViewById(IdRes.title_view)
        clearIcon = context.getDrawableCompat(DrawableRes.clear_icon)

        setBackgroundColor(context.getColorCompat(ColorRes.background))
        elevation = context.resources.getDimension(DimenRes.elevation)

        searchButton.setOnClickListener {
            setSearchMode(true)
        }

        backButton.setOnClickListener {
            // collapseSearch returns true when it closed the search field; back is then consumed
            // and onClickBack is not called.
            if (!collapseSearch()) {
                onClickBack?.invoke()
            }
        }

        // The clear icon updater runs on every change before the debounce, so the icon reacts at
        // once, while the forwarder runs only after 500 ms without a change, so quick typing
        // yields one callback with the last text.
        val clearIconUpdater = ClearIconUpdater(this)
        val searchTextFwd = SearchTextForwarder(this)

        //setup search
        searchEditText.textChanges()
            .doOnNext(clearIconUpdater::invoke)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext(searchTextFwd::invoke)
            .subscribe()

        searchEditText.setOnEditorActionListener(TextView.OnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true marks the search action as handled; results come from the
                // debounced text stream, so this key only hides the keyboard.
                hideKeyboard(view)
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })

    }

    private fun setSearchMode(isSearching: Boolean) {
        searchModeToggled?.invoke(isSearching)
        // Only the edit text shows in search mode, and the other three views use the inverse flag.
        searchEditText.visibility = if (isSearching) VISIBLE else GONE
        searchButton.visibility = if (!isSearching) VISIBLE else GONE
        clearButton.visibility = if (!isSearching) VISIBLE else GONE
        titleView.visibility = if (!isSearching) VISIBLE else GONE

        if (isSearching) {
            searchStartTime = System.currentTimeMillis()
            val usage = UsageEvent.create(
                UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.general
            )
            usage.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)
            usage.submit()

            searchEditText.requestFocus()
            BrowserLauncher.showKeyboard(context, searchEditText, 0)
        } else {
            val usage = UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.general
            )
            usage.set(UsageEvent.CommonEventData.type, UsageEvent.Filter.search_history)
            // Entering at 10 000 ms and leaving at 13 500 ms reports 3 500 ms; with no recorded
            // entry, the event is sent without a time.
            if (searchStartTime > -1) {
                usage.set(
                    UsageEvent.CommonEventData.time_spent,
                    System.currentTimeMillis() - searchStartTime
                )
            }

            usage.submit()
            searchStartTime = -1L
        }
    }

    fun collapseSearch(): Boolean {
        // The edit text's visibility is the only search-mode state, so this returns false when
        // already collapsed; clearing the text feeds the debounced stream, which forwards an empty
        // string about 500 ms later.
        return if (searchEditText.visibility == VISIBLE) {
            setSearchMode(false)
            searchEditText.text = ""
            hideKeyboard(this)
            true
        } else {
            false
        }
    }
}
