/*
 * Wraps a PopupMenu so callers add items together with lambdas instead of handling menu IDs. Each
 * added MenuItem is stored as a key mapped to its handler, and one click listener looks up the
 * tapped item in that map. Items are meant to be added before show().
 */
package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat

class OverflowMenu(context: Context, anchor: View) {
    private val menu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        menu.setOnMenuItemClickListener(this::onItemClick)
    }

    private fun onItemClick(item: MenuItem): Boolean {
        val clickHandler = clickHandlers[item]
        clickHandler?.invoke()
        // Returning false for an item with no handler leaves the click to the menu's default
        // handling.
        return clickHandler != null
    }

    fun addItem(@StringRes itemId: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val item = menu.menu.add(itemId).setEnabled(enabled)
        // The title doubles as the content description for accessibility services.
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    /** Adds the item as [addItem] does, only when [show] is true. */
    fun addOptionalItem(@StringRes itemId: Int, show: Boolean, clickHandler: () -> Unit) {
        if (show) addItem(itemId, clickHandler = clickHandler)
    }

    fun addItemWithTitle(title: String, clickHandler: () -> Unit) {
        val item = menu.menu.add(title)
        MenuItemCompat.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun show() {
        menu.show()
    }
}
