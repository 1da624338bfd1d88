package util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Resource look-ups that work on every API level. */
object ContextUtil {
    /** The colour [colorRes] for [context]'s theme. */
    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
