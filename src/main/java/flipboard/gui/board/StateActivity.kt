/*
 * Gives screens a shared base. Subclasses supply their view model and report the current page's
 * name, section and items. The base offers helpers for the loading indicator, back presses and the
 * content root. usesHomeLayout is a plain flag that nothing in this class reads.
 */
package flipboard.gui.board

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.StateViewModel
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A screen whose state lives in a [StateViewModel] (so it survives configuration changes) and
 * that can tell what it currently shows: the page's name, its section and its items.
 */
abstract class StateActivity : FlipboardActivity() {

    /** Whether this screen is the home screen (the carousel with the bottom bar). */
    var usesHomeLayout: Boolean = false

    /**
     * Narrows the view model to a StateViewModel, so every subclass must supply one.
     */
    abstract override fun provideViewModel(): StateViewModel

    /** The items on the page currently shown. */
    abstract fun getFeedItems(): List<FeedItem>

    /** The name of the page currently shown, for usage events. */
    abstract fun getCurrentPageName(): String

    /** The section of the page currently shown; null when the page shows none. */
    abstract fun getSection(): Section?

    /** Shows or hides the loading indicator over the screen. */
    fun setLoadingVisible(visible: Boolean) {
        if (visible) {
            loadingIndicator.show()
        } else {
            hideLoadingIndicator()
        }
    }

    /** Adds [listener] to the back-press handlers; it returns true when it consumed the press. */
    fun addBackPressListener(listener: () -> Boolean) {
        // The lambda's result is returned as the listener's own.
        addOnBackPressedListener(OnBackPressedListener { listener() })
    }

    /** The view that holds the screen's content. */
    fun getRootLayout(): View = findViewById(android.R.id.content)
}
