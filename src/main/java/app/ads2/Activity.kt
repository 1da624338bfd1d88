package app.ads2

import android.view.View
import flipboard.activities.FlipboardActivity

/** The activity showing this view (found through its context chain). */
val View.activity: FlipboardActivity
    get() = ActivityContextHelper.findActivity(this)
