package util

import android.content.Context
import androidx.annotation.ColorRes

/** The colour of [colorRes] (a colour resource or a theme attribute) for this context's theme. */
fun Context.contextColor(@ColorRes colorRes: Int): Int = resolveColor(colorRes)
