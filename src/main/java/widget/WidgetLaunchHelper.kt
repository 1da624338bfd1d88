/*
 * Turns a widget launch into a usage report, filling in a missing item id and a missing origin.
 */
package widget

import android.content.Intent
import flipboard.activities.FlipboardActivity
import usage.UsageTracker

/** Handles a launch of the app from its home-screen widget. */
object WidgetLaunchHelper {
    /**
     * Reports the widget launch [intent]: the section it shows ([sectionId]), the item tapped
     * ([itemId], else the widget's target extra) and the size of the widget, with [navFrom] (else
     * "widget") as where the user came from.
     */
    @JvmStatic
    fun handleLaunch(intent: Intent, sectionId: String?, itemId: String?, navFrom: String?) {
        // An explicit itemId wins. Only when it is null is the target extra read, and that extra
        // may itself be null.
        val targetItemId = itemId ?: intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TARGET)
        // A null navFrom is reported as "widget".
        UsageTracker.trackIntent(intent, sectionId, targetItemId, navFrom ?: "widget")
    }
}
