package util

import android.view.View
import app.ads2.ActivityContextHelper
import flipboard.activities.FlipboardActivity

/** The activity [view] is shown in. */
fun findActivity(view: View): FlipboardActivity = ActivityContextHelper.findActivity(view)

/** The screen this view is shown on, as [findActivity] with the view itself. */
@JvmName("findActivityOf")
fun View.findActivity(): FlipboardActivity = ActivityContextHelper.findActivity(this)
