package util

import android.view.View

/** The width of the display the view is on, in pixels. */
fun View.getDisplayWidth(): Int = resources.displayMetrics.widthPixels
