package ui

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour resource [colorRes] (R.color...) resolved for the theme of [context]. */
fun colorFromResource(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
