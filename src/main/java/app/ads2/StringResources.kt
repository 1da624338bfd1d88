/*
 * Formats section and topic text. It capitalises topic titles word by word, turns section titles
 * found in a text into tappable coloured spans, and picks an item's description line from a chain
 * of fallbacks.
 */
package app.ads2

import java.util.Locale
import res.R

/**
 * Text shown for sections and topics.
 */
object StringResources {
    /**
     * Topic names come from the server in lower case ("climate change"); each word is shown with
     * a capital first letter ("Climate Change"). Null stays null.
     */
    /** A section title as shown in lists: topic titles capitalised word by word, null as "". */
    @JvmStatic
    fun toDisplayText(title: String?): String = getTopicTitle(title) ?: ""

    /** A topic's title as shown on its tile, see [getTopicTitle]. */
    @JvmStatic
    fun formatTopicTitle(title: CharSequence): CharSequence = getTopicTitle(title.toString()) ?: title

    /**
     * Splits on single spaces and rejoins with one, so runs of spaces survive as empty words. Only
     * a lower-case first letter is title-cased, in the default locale: "climate change" gives
     * "Climate Change", "mRNA vaccines" gives "MRNA Vaccines", and "NASA" stays as it is.
     */
    @JvmStatic
    fun getTopicTitle(title: String?): String? = title?.split(' ')?.joinToString(" ") { word ->
        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }

    /**
     * Makes the title of each of [sectionLinks] clickable where it appears in [text] (first
     * occurrence, case ignored): drawn in [highlightColorInt], in [boldFont] unless [isSponsored],
     * and calling [onClickLink] with its link when tapped. Links without a title, or whose title
     * is not in the text, are skipped.
     */
    @JvmStatic
    fun buildLinkedText(
        text: String,
        sectionLinks: List<com.flipboard.data.models.ValidSectionLink>?,
        highlightColorInt: Int,
        boldFont: android.graphics.Typeface?,
        isSponsored: Boolean,
        onClickLink: (com.flipboard.data.models.ValidSectionLink) -> Unit
    ): CharSequence = applySectionLinks(text, sectionLinks ?: emptyList(), highlightColorInt, boldFont, isSponsored, onClickLink)

    /** Links the section titles in [text] (see [buildLinkedText]). */
    @JvmStatic
    fun applySectionLinks(
        text: String,
        sectionLinks: List<com.flipboard.data.models.ValidSectionLink>,
        highlightColorInt: Int,
        boldFont: android.graphics.Typeface?,
        isSponsored: Boolean,
        onClickLink: (com.flipboard.data.models.ValidSectionLink) -> Unit
    ): CharSequence {
        val spannable = android.text.SpannableString(text)
        for (link in sectionLinks) {
            // Links with no title, or an empty one, are skipped.
            val title = link.title?.takeIf { it.isNotEmpty() } ?: continue
            // Only the first match is linked, ignoring case. For example, the title "Climate" in
            // "climate and Climate" spans 0 to 7. Links whose titles overlap each get their own
            // span.
            val start = text.indexOf(title, ignoreCase = true)
            if (start < 0) continue
            val end = start + title.length
            spannable.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: android.view.View) = onClickLink(link)

                // The span draws in the highlight colour and turns off the underline that
                // ClickableSpan draws by default.
                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.color = highlightColorInt
                    ds.isUnderlineText = false
                }
            }, start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Sponsored text keeps its own weight, and the bold face is applied only when one is
            // given.
            if (!isSponsored && boldFont != null) {
                spannable.setSpan(CustomTypefaceSpan(boldFont), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // The spans make links tappable only when the TextView has a movement method such as
        // LinkMovementMethod.
        return spannable
    }

    /**
     * The line that describes [item] under its title: its excerpt, else its description, else the
     * site it comes from ("example.com"); null when it has none of these.
     */
    @JvmStatic
    fun getDescription(item: flipboard.model.FeedItem, context: android.content.Context): String? {
        // Uses the excerpt, then the description, treating a blank value as missing. Otherwise it
        // formats the site line from the source domain, or returns null when there is none.
        val excerpt = item.strippedExcerptText
        if (!excerpt.isNullOrBlank()) return excerpt
        val description = item.description
        if (!description.isNullOrBlank()) return description
        return item.sourceDomain?.let { context.getString(R.string.item_description_from_site, it) }
    }
}
