package flipboard.preference

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import app.ads2.HelpshiftManager

/**
 * Opens the help article [helpId] (its id in the support centre, such as "537") from a settings
 * entry shown in [context]. Nothing opens when the context belongs to no activity.
 */
internal fun openContextualHelp(context: Context, helpId: String) {
    // Walks down through ContextWrapper layers until it reaches an Activity. A themed wrapper
    // around an activity, for example, resolves to that activity in one step. A context that is
    // not a wrapper ends the walk with null, and the function then returns without opening
    // anything.
    var current: Context? = context
    while (current != null && current !is Activity) {
        current = (current as? ContextWrapper)?.baseContext
    }
    val activity = current as? Activity ?: return
    // Uses the help id as it was passed in.
    HelpshiftManager.openConversation(activity, helpId)
}
