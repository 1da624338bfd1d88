package flipboard.gui

import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The colour [colorRes], read from [view]'s context the first time it is used. */
fun lazyColorFromView(view: View, @ColorRes colorRes: Int): Lazy<Int> =
    lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(view.context, colorRes) }
