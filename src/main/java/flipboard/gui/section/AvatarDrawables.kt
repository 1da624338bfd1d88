/*
 * Builds the small text and image pieces a feed shows around items and people: credit lines,
 * titles, initials, counts, contributor lists, legal notices and avatar bitmaps. Everything lives
 * in one stateless object, with @JvmStatic entry points for Java callers. The avatar functions
 * share coloredAvatar, which draws a filled circle with the upper-cased initial from initialOf,
 * and defaultAvatar picks its colour from AVATAR_COLORS by the name's hash. Both legal-text
 * binders format a string resource, then hand each label to linkLabel, which finds the label in
 * the text and attaches a clickable span that opens the web view through the activity found by
 * unwrapActivity.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section

/**
 * Picks and builds the images that stand for items, authors and sections.
 */
object AvatarDrawables {
    /**
     * [metric] as a label for a profile or topic header: a follower figure as "1.2K followers",
     * any other as its value followed by its name ("12 Magazines").
     */
    @JvmStatic
    fun formatMetric(context: Context, metric: flipboard.model.Metric): String {
        // Follower metrics use the singular or plural resource strings of formatFollowerCount;
        // every other type is assembled here.
        if (metric.type == "follower") return formatFollowerCount(context, metric)
        // The server's preformatted value wins when it is non-blank; otherwise util.formatCount
        // shortens the raw number.
        val figure = metric.value?.takeIf { it.isNotBlank() } ?: util.formatCount(metric.raw)
        // A missing or blank name drops out, so value "12" with name "Magazines" gives "12
        // Magazines", and the same value with no name gives just "12".
        return listOfNotNull(figure, metric.displayName?.takeIf { it.isNotBlank() }).joinToString(" ")
    }

    /**
     * The line that credits [item]: its author (in [authorColor]), the site it comes from
     * ([showSource]) and how long ago it was made ([showTime]), joined by " · ". [section] is the
     * section shown, whose own name is left out of the line; [showService] adds the service when
     * the item has no site. Null when there is nothing to show.
     */
    @JvmStatic
    fun authorLine(
        context: Context,
        section: Section?,
        item: FeedItem,
        authorColor: Int,
        showSource: Boolean,
        showTime: Boolean,
        showService: Boolean
    ): CharSequence? {
        val parts = mutableListOf<CharSequence>()
        // The author is skipped when it repeats the title of the section being shown, so a section
        // does not credit itself. A span colours the whole name with authorColor.
        item.authorDisplayName?.takeIf { it.isNotBlank() && it != section?.title }?.let { author ->
            parts += android.text.SpannableString(author).apply {
                setSpan(android.text.style.ForegroundColorSpan(authorColor), 0, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val source = item.sourceDomain?.takeIf { it.isNotBlank() }
        // The source is also dropped when it equals the author, ignoring case. Because this is an
        // if/else-if, the service is used only when there is no source at all; a source that is
        // present but hidden or duplicated never falls back to the service.
        if (showSource && source != null && parts.none { it.toString().equals(source, ignoreCase = true) }) {
            parts += source
        } else if (showService && source == null) {
            item.service?.takeIf { it.isNotBlank() }?.let { parts += it }
        }
        // Items without a positive creation time get no time part. The relative span is measured
        // against now at a resolution of at least one minute.
        if (showTime && item.dateCreated > 0) {
            parts += android.text.format.DateUtils.getRelativeTimeSpanString(
                item.dateCreated, System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS
            )
        }
        // With nothing to credit the caller gets null rather than an empty string, so it can hide
        // the line.
        if (parts.isEmpty()) {
            return null
        }
        // A SpannableStringBuilder keeps the author's colour span when the parts are joined; the
        // separator goes only between parts.
        val line = android.text.SpannableStringBuilder()
        parts.forEachIndexed { index, part ->
            if (index > 0) line.append(" \u00B7 ")
            line.append(part)
        }
        return line
    }

    /**
     * The image to show for [item]: its own (or its referred item's) image, else the first image
     * among its group items; null when none has one.
     */
    @JvmStatic
    fun findItemImage(item: FeedItem): Image? =
        item.availableImage ?: item.items?.firstNotNullOfOrNull { it.availableImage }

    /**
     * A title for [item] in names and descriptions: its title, else its text, else [fallback];
     * characters not allowed in file names are replaced and the result is kept short.
     */
    /** The title shown for [item] on a tile: its title, else its text; null when it has neither. */
    @JvmStatic
    fun itemTitle(item: FeedItem): String? =
        item.title?.takeIf { it.isNotBlank() } ?: item.text?.takeIf { it.isNotBlank() }

    /**
     * Each run of backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe or
     * whitespace becomes one space, then the result is trimmed and cut to 64 characters. If
     * nothing remains, as with a title made only of such characters, fallback is returned.
     * Example: "A/B: test" becomes "A B test".
     */
    @JvmStatic
    fun getItemTitle(item: FeedItem, fallback: String): String {
        val title = item.title?.takeIf { it.isNotBlank() } ?: item.text?.takeIf { it.isNotBlank() } ?: fallback
        return title.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), " ").trim().take(64).ifEmpty { fallback }
    }

    /**
     * The names shown as a magazine's byline: the author of [item] (its owner) first, then the
     * contributors loaded for [section], each name once.
     */
    @JvmStatic
    fun getContributorsList(section: Section, item: FeedItem): List<String> {
        // A LinkedHashSet keeps first-seen order and drops repeats, so an owner who is also listed
        // as a contributor appears once, first.
        val names = LinkedHashSet<String>()
        item.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        // Contributors without a name are skipped; when the section has no contributor list, none
        // are added.
        section.contributors?.forEach { contributor ->
            contributor.authorDisplayName?.takeIf { it.isNotBlank() }?.let { names.add(it) }
        }
        return names.toList()
    }

    /**
     * Eight opaque ARGB colours for default avatars. The hex literals exceed Int's range, so
     * Kotlin reads them as Long, and toInt keeps the low 32 bits, which hold the ARGB value.
     */
    private val AVATAR_COLORS = intArrayOf(
        0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(), 0xFF039BE5.toInt(),
        0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFB8C00.toInt(), 0xFF6D4C41.toInt()
    )

    /** A member or follower count in short form, e.g. 1200 -> "1.2K" (see [util.formatCount]). */
    @JvmStatic
    fun formatCount(count: Int): String = util.formatCount(count)

    /**
     * Up to two initials naming where [item] comes from: its author, else its source's domain
     * (e.g. "Jane Doe" gives "JD", "example.com" gives "E"); "" when it names neither.
     */
    @JvmStatic
    fun initials(item: FeedItem): String {
        // The name comes from the author, else the title of the author's section link unless it
        // contains "cdn.", else the source domain; with none of these the result is "".
        val name = item.authorDisplayName ?: item.authorSectionLink?.title?.takeUnless { it.contains("cdn.") } ?: item.sourceDomain ?: return ""
        val words = name.removePrefix("www.").substringBefore('.').split(' ', '-', '_').filter { it.isNotBlank() }
        // Only the first two words count, and each gives its first letter or digit, upper-cased; a
        // word with neither is skipped. "Mary-Ann Lee" therefore yields "MA".
        return words.take(2).mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar() }.joinToString("")
    }

    /**
     * The avatar shown for someone without an image: a round badge of [sizePx] pixels with the
     * first letter of [name], its colour picked from the name (grey with no letter when there is
     * no name).
     */
    @JvmStatic
    fun defaultAvatar(context: Context, name: String?, sizePx: Int): Drawable {
        // floorMod keeps the index in 0..7 even for a negative hash, and the same name always maps
        // to the same colour. A name with no letter or digit gets light grey.
        val color = if (initialOf(name) == null) Color.LTGRAY else AVATAR_COLORS[Math.floorMod(name.hashCode(), AVATAR_COLORS.size)]
        return coloredAvatar(context, name, sizePx, color)
    }

    /**
     * Shows the avatar at [url] in [mediaView], cropped to a circle, at [width] x [height] px. A
     * round badge in [placeholderColor] (with [name]'s initial when given) stands in while it loads
     * and when there is no URL.
     */
    @JvmStatic
    fun loadAvatar(
        context: Context,
        name: String?,
        url: String?,
        mediaView: flipboard.gui.FLMediaView,
        width: Int,
        height: Int,
        placeholderColor: Int
    ) {
        // The placeholder is a square on the larger side, so it covers the view in either
        // direction.
        val placeholder = coloredAvatar(context, name, maxOf(width, height), placeholderColor)
        mediaView.setImageSize(width, height)
        // A null or empty URL shows only the placeholder, and no image request is made.
        if (url.isNullOrEmpty()) {
            mediaView.setDrawable(placeholder)
        } else {
            // Otherwise the loader shows the placeholder until the circle-cropped image arrives.
            app.ads2.ImageManager.with(context).circleCrop().placeholder(placeholder).load(url).loadInto(mediaView)
        }
    }

    private fun coloredAvatar(context: Context, name: String?, sizePx: Int, color: Int): Drawable {
        // Bitmap.createBitmap throws for a zero or negative size, so each side is at least one
        // pixel.
        val size = sizePx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The circle fills the whole square: its centre and radius are both half the side.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        val initial = initialOf(name)
        if (initial != null) {
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = Color.WHITE
                // The initial is half the badge height, e.g. 25 px on a 50 px badge.
                textSize = size * 0.5f
                textAlign = Paint.Align.CENTER
            }
            // ascent is negative and descent positive, so subtracting half their sum from the
            // centre puts the glyph's vertical middle on the badge's centre line.
            val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial.toString(), size / 2f, baseline, textPaint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    /** The first letter or digit of [name], upper-cased; null when it has none. */
    private fun initialOf(name: String?): Char? = name?.trim()?.firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()

    /**
     * Shows the terms-of-use and privacy-policy notice in [textView], with both names as links
     * that open the pages (as the config names them) in the web view; [navFrom] tells where the
     * user came from.
     */
    @JvmStatic
    fun bindTosAndPrivacy(textView: android.widget.TextView, navFrom: String) {
        val context = textView.context
        val terms = context.getString(app.R.string.account_login_terms_of_use)
        val privacy = context.getString(app.R.string.account_login_privacy_policy)
        // Both labels are inserted into the format string; the spans are later found by searching
        // the formatted text for each label.
        val text = context.getString(app.R.string.account_login_tos_and_privacy_format, terms, privacy)
        val spannable = android.text.SpannableString(text)
        val setting = flipboard.service.ConfigSettingProvider.getSetting()
        fun link(label: String, url: String?) {
            // The URL is resolved only when the link is tapped, through
            // FlipboardManager.resolveUrl.
            linkLabel(spannable, text, label, navFrom) { flipboard.service.FlipboardManager.instance.resolveUrl(url) }
        }
        link(terms, setting.termsOfUseURLString)
        link(privacy, setting.privacyPolicyURLString)
        textView.text = spannable
        // LinkMovementMethod is what lets the TextView pass taps to ClickableSpan; without it the
        // links would not respond.
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * Makes [label], where it stands in [text] (the text of [spannable]), a link that opens the
     * web page [url] gives when tapped (nothing when it gives none), counted from [navFrom].
     */
    private fun linkLabel(spannable: android.text.Spannable, text: String, label: String, navFrom: String, url: () -> String?) {
        // Only the first occurrence of the label is linked, and a label missing from the text gets
        // no link.
        val start = text.indexOf(label)
        if (start < 0) return
        spannable.setSpan(object : android.text.style.ClickableSpan() {
            override fun onClick(widget: android.view.View) {
                // A tap from a view not hosted in an activity, or with no URL, does nothing.
                val activity = widget.context.unwrapActivity() ?: return
                val resolved = url() ?: return
                app.ads2.Navigator.openWebView(activity, label, resolved, navFrom)
            }
        }, start, start + label.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** The activity [this] context is or wraps; null when it is none. */
    private fun android.content.Context.unwrapActivity(): android.app.Activity? {
        // Walks down the ContextWrapper chain through baseContext; a context that is neither an
        // activity nor a wrapper ends the walk with null.
        var current: android.content.Context? = this
        while (current != null) {
            if (current is android.app.Activity) return current
            current = (current as? android.content.ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Fills [textView] with the legal line of the sign-up screens ("By continuing you agree to
     * the Terms of Use and the Privacy Policy"); each name opens its page, counted from [navFrom].
     */
    @JvmStatic
    fun bindLegalText(textView: android.widget.TextView, navFrom: String) {
        val context = textView.context
        val setting = flipboard.service.ConfigSettingProvider.setting
        val terms = context.getString(res.R.string.account_login_terms_of_use)
        val privacy = context.getString(res.R.string.privacy_policy_title)
        val text = context.getString(res.R.string.legal_text_format, terms, privacy)
        val builder = android.text.SpannableStringBuilder(text)
        fun link(label: String, url: String?) {
            // Unlike bindTosAndPrivacy, the URL is read once at binding time, and a missing URL
            // leaves that label as plain text.
            if (url != null) linkLabel(builder, text, label, navFrom) { url }
        }
        link(terms, setting.termsOfUseURLString)
        link(privacy, setting.privacyPolicyURLString)
        textView.text = builder
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * The names of a byline: at most [numNames] of [names], with the rest counted, e.g. with 2:
     * "Ann and Bob" for two names, "Ann, Bob and 3 more" for five; "" when there are none.
     */
    @JvmStatic
    fun joinNames(names: List<String>, numNames: Int): String {
        val context = flipboard.service.FlipboardManager.instance.appContext
        // At least one name is shown, even when numNames is zero or negative.
        val shown = names.take(numNames.coerceAtLeast(1))
        // rest counts the names left out: five names with numNames 2 show Ann and Bob, with rest 3
        // and head "Ann".
        val rest = names.size - shown.size
        val head = shown.dropLast(1).joinToString(", ")
        // A single name with nothing left over is returned as it is. Two or more with nothing left
        // over use contributors_two with the comma-joined head and the last name. One shown plus
        // others uses contributors_one_and_more, and several plus others use contributors_many
        // with the count.
        return when {
            shown.isEmpty() -> ""
            rest == 0 && shown.size == 1 -> shown.first()
            rest == 0 -> context.getString(res.R.string.contributors_two, head, shown.last())
            shown.size == 1 -> context.getString(res.R.string.contributors_one_and_more, shown.first(), rest)
            else -> context.getString(res.R.string.contributors_many, head, shown.last(), rest)
        }
    }

    /**
     * The first of the first [maxItems] of [items] that has an image to show (its own or a
     * referred item's); null when none of them has one.
     */
    @JvmStatic
    fun findItemWithImage(items: List<FeedItem>?, maxItems: Int): FeedItem? =
        items?.take(maxItems)?.firstOrNull { it.availableImage != null }

    /**
     * The credit line of the image [item] gives a cover: its author and the site it comes from,
     * joined by " · "; null when it names neither.
     */
    @JvmStatic
    fun buildInfoText(item: FeedItem): String? {
        // distinctBy on the lower-cased text drops the domain when it matches the author ignoring
        // case, keeping the author.
        val parts = listOfNotNull(
            item.authorDisplayName?.takeIf { it.isNotBlank() },
            item.sourceDomain?.takeIf { it.isNotBlank() }
        ).distinctBy { it.lowercase() }
        return if (parts.isEmpty()) null else parts.joinToString(" \u00B7 ")
    }

    /**
     * The people credited on the cover of [section]: the author of its cover [item] (the owner),
     * else the section's own author, then the contributors loaded for the section, each once.
     */
    @JvmStatic
    fun buildContributors(section: Section, item: FeedItem?): List<app.section.cover.ContributorItem> {
        val result = LinkedHashMap<String, app.section.cover.ContributorItem>()
        // The owner is the cover item's author, else the section's own author.
        val ownerName = item?.authorDisplayName?.takeIf { it.isNotBlank() }
            ?: section.meta.authorDisplayName?.takeIf { it.isNotBlank() }
        if (ownerName != null) {
            // The image comes from the same place as the name: the section's author image when the
            // item has no author name.
            val ownerImage = if (item?.authorDisplayName.isNullOrBlank()) section.meta.authorImage else item?.authorImage
            result[ownerName] = app.section.cover.ContributorItem(ownerName, ownerImage)
        }
        // Contributors are keyed by name, falling back to the username, so the owner and repeated
        // names are added once, in first-seen order.
        section.contributors?.forEach { contributor ->
            val name = contributor.authorDisplayName?.takeIf { it.isNotBlank() } ?: contributor.authorUsername
            if (!name.isNullOrBlank() && name !in result) {
                result[name] = app.section.cover.ContributorItem(name, contributor.authorImage)
            }
        }
        return result.values.toList()
    }
}
