/*
 * Turns a follower metric into a singular or plural resource string.
 */
package flipboard.gui.section

import android.content.Context
import flipboard.model.Metric
import resources.R

/**
 * The follower figure of [metric] as a label ("1 follower", "1.2K followers"): the server's
 * formatted value when it sent one, else the raw count in short form.
 */
fun formatFollowerCount(context: Context, metric: Metric): String {
    // The singular is used only when raw is 1 and the server's value is absent or "1". Raw 1200
    // with no value passes "1.2K" to the plural string.
    if (metric.raw == 1 && (metric.value == null || metric.value == "1")) {
        return context.getString(R.string.item_follower)
    }
    val figure = metric.value?.takeIf { it.isNotBlank() } ?: util.formatCount(metric.raw)
    return context.getString(R.string.item_followers, figure)
}
