package util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The colour of a colour resource, resolved against the context's theme.
 */
fun getColorFromRes(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
