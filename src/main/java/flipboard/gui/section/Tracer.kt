/*
 * Joins up to three parts (author, publisher domain, relative time) with " · " and colors the
 * whole result in a single color.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import flipboard.model.FeedItem
import flipboard.service.Section

/** Builds the attribution line ("Author · publisher · 2 hours ago") shown under feed items. */
object Tracer {
    private const val SEPARATOR = " · "

    /**
     * The attribution of [item] in [color]: the author's name when [includeAuthor], the
     * publisher (the item's source domain) when [includeSource] and it differs from the author,
     * and how long ago it was published when [includeTime] and the item has a date. Empty when
     * there is no item or nothing to show. [section] is the section the item is shown in.
     */
    @JvmStatic
    fun buildAttributionText(
        context: Context,
        section: Section?,
        item: FeedItem?,
        color: Int,
        includeAuthor: Boolean,
        includeSource: Boolean,
        includeTime: Boolean
    ): CharSequence {
        if (item == null) return ""
        val parts = ArrayList<String>(3)
        // Trimming turns a whitespace-only author into an empty one, which is then left out.
        val author = item.authorDisplayName?.trim()
        if (includeAuthor && !author.isNullOrEmpty()) parts += author
        val source = item.sourceDomain?.removePrefix("www.")
        // The comparison ignores case and uses the author even when includeAuthor is false: author
        // "NYTimes.com" with source "nytimes.com" leaves the source out.
        if (includeSource && !source.isNullOrEmpty() && !source.equals(author, ignoreCase = true)) {
            parts += source
        }
        if (includeTime && item.dateCreated > 0) {
            val millis = item.dateCreated
            // The span is measured to the minute and abbreviated, for example "2 hr. ago".
            parts += DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
        }
        val text = SpannableString(parts.joinToString(SEPARATOR))
        // When no part is shown the span covers 0..0. That is allowed here because only
        // EXCLUSIVE_EXCLUSIVE spans may not be empty.
        text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return text
    }
}
