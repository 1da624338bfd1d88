package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity

/** The app's activity showing this view (found through its context chain), by the name ad views use. */
val View.appcompatActivity: FlipboardActivity
    get() = activity
