package ui

import android.content.Context
import androidx.annotation.AttrRes
import extensions.getAttrColor

/** The colour the theme of [context] gives the attribute [attr]. */
fun getAttrColor(context: Context, @AttrRes attr: Int): Int = context.getAttrColor(attr)
