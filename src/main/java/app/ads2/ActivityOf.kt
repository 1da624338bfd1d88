/*
 * Finds the FlipboardActivity behind a view by unwrapping ContextWrapper layers, throwing
 * IllegalStateException when no layer is one.
 */
package app.ads2

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * The [FlipboardActivity] this view is shown in, found by unwrapping the view's context.
 */
fun View.activityOf(): FlipboardActivity {
    var ctx: Context? = context
    while (ctx != null) {
        if (ctx is FlipboardActivity) return ctx
        // A non-wrapper context ends the loop with null and leads to the throw.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    throw IllegalStateException("View is not attached to a FlipboardActivity")
}
