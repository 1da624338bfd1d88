package app.ads2

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.FlipboardManager
import res.R.string as StringRes
import text.TextCleaner
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object FeedTextFormatter {
    /**
     * Builds the source line shown for a card:
     *  - when [sponsored], the formatted [sponsorName] together with the YouTube label,
     *  - otherwise [date] and [author] joined by the dot separator, with [link] linkified
     *    when it is non-null.
     */
    fun formatSourceLine(
        context: Context,
        link: ValidSectionLink?,
        date: String?,
        author: String?,
        colorInt: Int,
        typeface: Typeface?,
        sponsored: Boolean,
        sponsorName: String?,
        onClickLink: (ValidSectionLink) -> Unit
    ): CharSequence = when {
        // A null sponsorName is formatted as an empty string. trimEnd removes any trailing
        // whitespace the format leaves.
        sponsored -> context
            .getString(StringRes.name_on_service, sponsorName ?: "", context.getString(StringRes.youtube))
            .trimEnd()
        else -> {
            // Null parts are dropped before joining. With only an author, the line is just the
            // author with no separator; with neither part, it is "".
            val joined = listOfNotNull(date, author).joinToString(context.getString(StringRes.dot_separator))
            when {
                link != null -> {
                    // Linkify the section link's name within the joined text.
                    StringResources.applySectionLinks(
                        text = joined,
                        sectionLinks = listOf(link),
                        highlightColorInt = colorInt,
                        boldFont = typeface,
                        isSponsored = false,
                        onClickLink = onClickLink
                    )
                }
                else -> joined
            }
        }
    }

    /**
     * Joins the distinct, non-null publisher and author names with the dot separator.
     * Each name and the result are passed through [TextCleaner.clean].
     */
    fun formatPublisherLine(
        context: Context,
        publisher: String?,
        author: String?
    ): String = setOfNotNull(
        publisher?.let(TextCleaner::clean),
        author?.let(TextCleaner::clean)
    ).joinToString(context.getString(StringRes.dot_separator)).let(TextCleaner::clean)

    /**
     * Builds the "read more" text, with a span over the app title when it appears in it.
     */
    fun buildReadMoreText(context: Context): CharSequence {
        val message = context.getString(StringRes.read_more_on_flipboard)
        val text = SpannableString.valueOf(message)
        val callToAction = context.getString(StringRes.flipboard_app_title)
        // The search ignores case, and only the first occurrence is bolded. With
        // SPAN_INCLUSIVE_EXCLUSIVE, text inserted at the start of the span takes the bold style,
        // but text inserted at its end does not.
        val start = text.indexOf(callToAction, ignoreCase = true)
        if (start != -1) {
            val end = start + callToAction.length
            text.setSpan(
                CustomTypefaceSpan(FlipboardManager.instance.boldTypeface),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        return text
    }

    /**
     * Builds the localized "<Greeting>\n<Month> <Day>, <Year>" header. Time-of-day bucket:
     * 4–11 morning, 12–18 afternoon, otherwise evening.
     */
    fun buildGreeting(context: Context): String {
        // Uses the device's default time zone and locale, so the greeting follows the local hour.
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val hour = calendar[Calendar.HOUR_OF_DAY]
        // Hours 0–3 and 19–23 both fall to evening; for example, hour 2 gives evening.
        val greetingId = when (hour) {
            in 4..11 -> StringRes.greeting_morning
            in 12..18 -> StringRes.greeting_afternoon
            else -> StringRes.greeting_evening
        }
        // The month name is localized, but the "day, year" order and the comma are the same for
        // every locale.
        return context.resources.getString(greetingId) +
            "\n" +
            calendar.getDisplayName(
                Calendar.MONTH,
                Calendar.LONG,
                Locale.getDefault()
            ) +
            " " +
            calendar[Calendar.DAY_OF_MONTH] +
            ", " +
            calendar[Calendar.YEAR]
    }
}
