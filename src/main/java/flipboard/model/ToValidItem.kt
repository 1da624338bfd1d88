/*
 * Converts raw FeedItem and Image models into the validated forms the feed shows, and rejects
 * items that lack required data. toValidItem checks the item's kind in a fixed order and hands
 * videos to toVideoItem. Images from both items and links go through the same private converter.
 */
package flipboard.model

import app.feed.video.ArticleItem
import app.feed.video.CoreActionConfig
import app.feed.video.CoverItemHolder
import app.feed.video.FranchiseItemHolder
import app.feed.video.StatusUpdateItem
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidImage

/**
 * Builds the validated form of this item, or answers null when the item lacks what its type needs
 * (an id; a source URL for posts and statuses; at least one valid child for groups). Videos become
 * their [toVideoItem] (a stream or a YouTube video). Types the feed can't show are null too.
 * Groups are converted only with [allowGroups]; their invalid children are dropped.
 */
fun FeedItem.toValidItem(allowGroups: Boolean = true): ValidItem<FeedItem>? {
    // Every kind needs an id, so a missing one returns null before the type is examined.
    val itemId = id ?: return null
    val core = CoreActionConfig(itemId, this)
    val validImage = availableImage?.toValidImageOrNull()
    return when {
        isGroup -> {
            if (!allowGroups) return null
            // Children are converted with allowGroups false, so a group nested in a group is
            // dropped instead of recursed into; a null child list counts as empty.
            val children = items?.mapNotNull { it.toValidItem(false) } ?: emptyList()
            // A group whose children all fail, or that has none, is dropped as a whole.
            if (children.isEmpty()) null else FranchiseItemHolder(core, title, children)
        }
        isSectionCover -> CoverItemHolder(core, title, null, null, null, null, validImage, null, null)
        // Reached only for items that are neither groups nor section covers, since those two flags
        // are tested first.
        type == ArticleItem.TYPE -> {
            val url = sourceURL ?: return null
            ArticleItem(core, url, title, null, null, validImage)
        }
        type == StatusUpdateItem.TYPE -> {
            val url = sourceURL ?: return null
            StatusUpdateItem(core, url, title, null, null, validImage)
        }
        // Tested after the article and status types, so an item of either type is built as that
        // type even when isVideo is true. Passing true also admits YouTube links.
        isVideo -> toVideoItem(true)
        else -> null
    }
}

/** The validated form of this image; null when it has no URL at all. */
fun Image.toValidImage(): ValidImage? = toValidImageOrNull()

/** The validated form of this image; null when it has no URL at all. */
private fun Image.toValidImageOrNull(): ValidImage? {
    // Blank URLs become null, so an image whose URLs are all whitespace counts as having none.
    val urls = listOf(smallURL, mediumURL, largeURL, xlargeURL).map { url -> url?.takeIf { it.isNotBlank() } }
    if (urls.all { it == null }) return null
    // With no original_hints, isCrop is true and isNoCrop is false. The hints "graphic, x" trim to
    // graphic and x, which makes isCrop false and isNoCrop false.
    val hints = original_hints?.split(',')?.map { it.trim() } ?: emptyList()
    return ValidImage(
        originalUrl = largestAvailableUrl,
        smallUrl = urls[0],
        mediumUrl = urls[1],
        largeUrl = urls[2],
        xlargeUrl = urls[3],
        width = original_width,
        height = original_height,
        attribution = null,
        canSave = canSaveImage,
        colors = dominantColors ?: IntArray(0),
        isCrop = hints.none { it in setOf("graphic", "tiny", "nocrop") },
        isStill = isStill,
        focalPoint = focus,
        isNoCrop = hints.contains("nocrop"),
    )
}
