package util

import android.view.View
import app.ads2.ActivityContextHelper
import flipboard.activities.FlipboardActivity

/** The activity showing this view (found through its context chain). */
fun View.activityFor(): FlipboardActivity = ActivityContextHelper.findActivity(this)
