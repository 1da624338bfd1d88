package flipboard.gui.section

import android.content.Context
import flipboard.model.Metric

/** [metric] as shown under a section's title (e.g. "1.2K followers"). */
fun formatMetric(context: Context, metric: Metric): String = AvatarDrawables.formatMetric(context, metric)
