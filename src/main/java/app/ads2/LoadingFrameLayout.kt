/*
 * A FrameLayout that, when constructed, adds one FLBusyView centered inside it, sized square from
 * R.dimen.busy_view_size and tinted with R.color.busy_view_tint through a color filter on its
 * indeterminate drawable.
 */
package app.ads2

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.R
import flipboard.gui.FLBusyView
import extensions.ColorUtils

class LoadingFrameLayout(context: Context) : FrameLayout(context) {
    init {
        val progressView = FLBusyView(context).also {
            val size = it.resources.getDimensionPixelSize(R.dimen.busy_view_size)
            it.layoutParams = LayoutParams(size, size, Gravity.CENTER)
            it.indeterminateDrawable.colorFilter = ColorUtils.colorFilter(it.context, R.color.busy_view_tint)
        }
        addView(progressView)
    }
}
