/*
 * A per-key map of mutable state boxes. Views get the same box for the same key and read or write
 * its state.
 */
package viewstate

import android.os.Parcelable

/**
 * Keeps the saved state of views (such as a list's scroll position) by key, so a view that is
 * rebuilt or rebound for the same content can restore it.
 */
class ViewStateHolder {
    /** One saved view state; the view writes [state] when it goes away and reads it when bound. */
    open class ParcelState(var state: Parcelable? = null)

    /**
     * A repeat key returns the same instance, so a write through one box is seen by the next get.
     */
    private val states = HashMap<String, ParcelState>()

    /** The state holder for [key], created empty on first use. */
    fun get(key: String): ParcelState = states.getOrPut(key) { ParcelState() }

    /**
     * Drops every box. Boxes already handed out keep their state, but a later get makes a new,
     * empty one.
     */
    fun clear() {
        states.clear()
    }
}
