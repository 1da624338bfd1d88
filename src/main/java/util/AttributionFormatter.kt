package util

import android.content.Context
import res.R.string as StringRes

/**
 * The line that says where an item comes from: its [source] (site or section) and [author],
 * e.g. "example.com · Jane Doe"; either alone when the other is missing or the same, null when
 * there is neither.
 */
object AttributionFormatter {
    @JvmStatic
    fun format(context: Context, source: String?, author: String?): CharSequence? {
        val cleanSource = source?.trim()?.takeIf { it.isNotEmpty() }
        val cleanAuthor = author?.trim()?.takeIf { it.isNotEmpty() && !it.equals(cleanSource, ignoreCase = true) }
        return when {
            cleanSource != null && cleanAuthor != null -> context.getString(StringRes.attribution_source_and_author, cleanSource, cleanAuthor)
            else -> cleanSource ?: cleanAuthor
        }
    }
}
