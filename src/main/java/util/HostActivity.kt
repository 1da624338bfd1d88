package util

import android.view.View
import app.ads2.ActivityContextHelper
import flipboard.activities.FlipboardActivity

/** The screen this view is shown on; the view must be shown in a [FlipboardActivity]. */
val View.hostActivity: FlipboardActivity
    get() = ActivityContextHelper.findActivity(this)
