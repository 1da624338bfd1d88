/*
 * Keeps the metrics, the selection rule, both colours and the click listener in fields, and every
 * setter rebuilds all cells through render. The setters may therefore be called in any order, and
 * the bar always reflects the latest values.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * A row of profile figures ("12 Magazines", "340 Followers"...), one equal-width cell per
 * [Metric]: the value in bold above its label. Selected metrics use the normal text colour, the
 * others the colour set with [setUnselectedTextColor].
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var unselectedTextColor: Int? = null
    private var selectedTextColor: Int? = null
    private var metrics: List<Metric> = emptyList()
    /**
     * The default selects nothing, so until setMetrics or setSelectedMetric is called every cell
     * gets the unselected colour.
     */
    private var isSelected: (String) -> Boolean = { false }
    private var metricClickListener: ((String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
    }

    /** The text colour of the selected (highlighted) metrics. */
    fun setSelectedTextColor(color: Int) {
        selectedTextColor = color
        render()
    }

    /** The text colour of the metrics that are not selected. */
    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        render()
    }

    /** Shows [metrics], in order; [isSelected] tells, by metric type, which ones are highlighted. */
    fun setMetrics(metrics: List<Metric>, isSelected: (String) -> Boolean) {
        // toList copies the list, so later changes to the caller's list don't reach the bar.
        this.metrics = metrics.toList()
        this.isSelected = isSelected
        render()
    }

    /** Adds [metric] at the end of the bar. */
    fun addMetric(metric: Metric) {
        metrics = metrics + metric
        render()
    }

    /** Takes the metrics of [type] off the bar. */
    fun removeMetric(type: String) {
        // Every metric of that type is removed, not only the first one, and addMetric allows
        // duplicates.
        metrics = metrics.filter { it.type != type }
        render()
    }

    /** Highlights the metric of [type] only. */
    fun setSelectedMetric(type: String) {
        isSelected = { it == type }
        render()
    }

    /** Calls [listener] with the type of a metric when it is tapped. */
    fun setOnMetricClickListener(listener: (String) -> Unit) {
        metricClickListener = listener
        render()
    }

    /**
     * Removes and re-creates every cell, so a colour still null leaves the TextView's default
     * colour rather than a colour from an earlier render.
     */
    private fun render() {
        removeAllViews()
        for (metric in metrics) {
            val cell = TextView(context).apply {
                gravity = Gravity.CENTER
                text = SpannableStringBuilder().apply {
                    val value = metric.value.orEmpty()
                    append(value)
                    // The bold span covers only the value: for "12\nMagazines" only the first two
                    // characters are bold.
                    setSpan(StyleSpan(Typeface.BOLD), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append('\n')
                    append(metric.displayName.orEmpty())
                }
                // The tag lets a caller find a cell by its metric type, for example with
                // findViewWithTag.
                tag = metric.type
                // A null type is treated as the empty string, both for the click listener and for
                // the selection test.
                val type = metric.type.orEmpty()
                setOnClickListener { metricClickListener?.invoke(type) }
                if (!isSelected(type)) {
                    unselectedTextColor?.let { setTextColor(it) }
                } else {
                    selectedTextColor?.let { setTextColor(it) }
                }
            }
            // A width of 0 with weight 1 splits the bar equally: three metrics in 300 px get 100
            // px each.
            addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
