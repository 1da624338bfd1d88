/*
 * Finds the FlipboardActivity behind a view by walking its context's wrapper chain.
 */
package util

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * The screen this view is shown in: its context, unwrapped from any ContextWrapper (themes...)
 * down to the FlipboardActivity. Throws when the view is not inside one.
 */
fun View.getActivity(): FlipboardActivity {
    var current: Context? = context
    while (current != null) {
        if (current is FlipboardActivity) return current
        // A context that is not a ContextWrapper ends the walk with null, which leads to the
        // exception below.
        current = (current as? ContextWrapper)?.baseContext
    }
    throw IllegalStateException("View is not shown in a FlipboardActivity")
}
