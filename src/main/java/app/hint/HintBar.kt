/*
 * Builds and shows a TextView hint with a chained builder. make creates an empty instance, and
 * each setter returns that same instance with text, duration or dismissibility filled in. showIn
 * reads those values at that moment, adds a bar to the bottom of a FrameLayout and schedules its
 * removal. Setters called after showIn don't change a bar already shown, and one builder can show
 * several bars.
 */
package app.hint

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import extensions.colorOf
import res.R

/**
 * A one-line hint shown at the bottom of a container for a while, like a snackbar that belongs to
 * one screen area. A dismissible hint also goes away when tapped.
 */
class HintBar private constructor(private val context: Context) {
    /**
     * Empty until setText is called; a bar shown without it has no text.
     */
    private var text: CharSequence = ""
    private var durationMs: Long = DEFAULT_DURATION_MS
    private var dismissible: Boolean = false

    fun setText(@StringRes textRes: Int): HintBar = apply { text = context.getText(textRes) }

    fun setText(text: CharSequence): HintBar = apply { this.text = text }

    /** How long the hint stays, in milliseconds. */
    fun setDuration(durationMs: Long): HintBar = apply { this.durationMs = durationMs }

    fun setDuration(durationMs: Int): HintBar = setDuration(durationMs.toLong())

    fun setDismissible(dismissible: Boolean): HintBar = apply { this.dismissible = dismissible }

    /** Adds the hint at the bottom of [container]; it removes itself after the duration. */
    fun showIn(container: FrameLayout) {
        // 16 dp in pixels: with density 2.0 this gives 32 px on every side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val bar = TextView(context).apply {
            text = this@HintBar.text
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(context.colorOf(R.color.hint_bar_background))
            setTextColor(context.colorOf(R.color.hint_bar_text))
        }
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM,
        )
        container.addView(bar, params)
        val remove = Runnable { container.removeView(bar) }
        if (dismissible) {
            bar.setOnClickListener {
                // Cancels the scheduled removal before removing the bar at once, so the timer
                // doesn't remove it a second time later.
                bar.removeCallbacks(remove)
                remove.run()
            }
        }
        // Posted on the bar itself; with no setDuration call the bar stays 4000 ms.
        bar.postDelayed(remove, durationMs)
    }

    companion object {
        private const val DEFAULT_DURATION_MS = 4000L

        @JvmStatic
        fun make(context: Context): HintBar = HintBar(context)
    }
}
