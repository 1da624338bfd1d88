package util

import android.content.Context
import androidx.annotation.ColorRes

/**
 * The color value of a color resource, for this context's theme.
 */
fun Context.colorRes(@ColorRes colorRes: Int): Int = resolveColor(colorRes)
