package app.ads2

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

/** Finds the activity that views and contexts belong to. */
object ActivityContextHelper {
    /**
     * The activity [view] is shown in, looked up through its context's wrappers. Throws
     * IllegalStateException when the view is not in a FlipboardActivity.
     */
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity {
        var context: Context? = view.context
        while (context != null) {
            if (context is FlipboardActivity) {
                return context
            }
            context = (context as? ContextWrapper)?.baseContext
        }
        throw IllegalStateException("View is not shown in a FlipboardActivity")
    }
}
