package common

import android.content.Context

/** The height of the screen of [context] in pixels, in its current orientation. */
fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
