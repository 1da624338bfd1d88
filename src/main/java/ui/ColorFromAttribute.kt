package ui

import android.content.Context
import androidx.annotation.AttrRes
import util.getThemeColor

/** The colour the theme of [context] gives the attribute [attrRes] (R.attr...). */
fun colorFromAttribute(context: Context, @AttrRes attrRes: Int): Int = context.getThemeColor(attrRes)
