package extensions

import android.content.res.Resources

/** The width of the device's screen in pixels, in its current orientation. */
fun getScreenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels
