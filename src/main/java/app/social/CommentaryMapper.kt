/*
 * Builds commentary models from feed items. buildDetail assembles a CommentaryDetail for the
 * bottom sheet: it picks a content item and an attribution item, and returns null when required
 * identifiers are missing. toCommentary and toCommentaryFromLegacy copy FeedItem or legacy
 * Commentary fields into the data-layer Commentary, recursing through referring items. Text is
 * sanitized in buildDetail but copied as-is by the Commentary mappings.
 */
package app.social

import android.content.Context
import app.ads2.StringResources
import app.commentary.Attribution
import app.commentary.CommentaryDetail
import app.commentary.CommentaryItem
import com.flipboard.data.models.Commentary
import flipboard.model.FeedItem
import flipboard.model.toValidImage
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import textutil.sanitize

object CommentaryMapper {
    fun buildDetail(
        context: Context,
        item: FeedItem,
        section: Section,
        isMagazineComment: Boolean,
        navFrom: String,
        filter: UsageEvent.Filter?
    ): CommentaryDetail? {
        // A status item shows its original item when there is one, and otherwise itself. The
        // attribution source is the status itself or, for other items, their flip attribution
        // item, which may be null.
        val sourceItem = if (item.isStatus) item.originalItem else null
        val cc = sourceItem ?: item
        val commentaryColor = if (item.isStatus) item else item.flipAttributionItem

        // Replying needs both the item's own permission and a current user who is not read-only.
        val canReply = item.canReply && !FlipboardManager.Companion.getInstance().user.isReadOnly()

        // A missing id, social activity id or service aborts with null, and the launcher then
        // shows nothing.
        val id = item.id ?: return null
        val socialActivityId = item.socialActivityId ?: return null
        val service = item.service ?: return null

        // The content's referencesSection is true only when the attribution item is the same
        // object as the content. That happens with a status that has no original item, or a
        // non-status whose flip attribution item is itself.
        val commentary = CommentaryItem(
            title = cc.strippedTitle?.let { sanitize(it) },
            text = cc.text?.let { sanitize(it) },
            sectionLinks = cc.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            itemDescription = StringResources.getDescription(cc, context)?.let { sanitize(it) },
            largestImageUrl = cc.availableImage?.largestAvailableUrl,
            isMagazine = cc.isStatus,
            referencesSection = commentaryColor === cc
        )

        // There is no attribution when the attribution item is null. A dateCreated of zero or less
        // is passed on as null.
        val commentaryKt = commentaryColor?.let { attrItem ->
            val sameAsCC = attrItem === cc
            Attribution(
                text = attrItem.text?.let { sanitize(it) },
                sectionLinks = attrItem.sectionLinks?.mapNotNull { it.toValidSectionLink() },
                authorDisplayName = attrItem.authorDisplayName,
                authorAvatarUrl = attrItem.authorImage?.largestAvailableUrl,
                targetMagazineTitle = attrItem.magazineSectionLink?.title,
                dateCreated = attrItem.dateCreated.takeIf { it > 0 },
                fromMagazine = cc.isStatus,
                referencesSection = sameAsCC
            )
        }

        // The source-section fields come from the passed-in section, while flippedSectionRemoteId
        // comes from the item's own section and may be null.
        return CommentaryDetail(
            canReply = canReply,
            itemId = id,
            socialActivityId = socialActivityId,
            service = service,
            commentary = commentary,
            attribution = commentaryKt,
            sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged,
            sourceSectionRemoteId = section.remoteId,
            sourceSectionLabel = section.displayTitle,
            isMagazineComment = isMagazineComment,
            flippedSectionRemoteId = item.section?.remoteid,
            actionFrom = navFrom,
            filterType = filter
        )
    }

    /**
     * The first URL replaces the text only when showUrlAsText is set and the item is a status with
     * null or blank text and at least one URL. For example, text null with urls [a, b] gives text
     * a. Referred items are mapped with the defaults, so they never get this substitution and are
     * never hidden.
     */
    fun toCommentary(item: FeedItem, hidden: Boolean = false, showUrlAsText: Boolean = false): Commentary {
        var text = item.text
        if (showUrlAsText) {
            val urls = item.urls
            if ((text.isNullOrBlank()) && item.isStatus && !urls.isNullOrEmpty()) {
                text = urls[0]
            }
        }
        return Commentary(
            id = item.id,
            type = item.type,
            text = text,
            dateCreated = item.dateCreated,
            authorDisplayName = item.authorDisplayName,
            authorUsername = item.authorUsername,
            authorImage = item.authorImage?.toValidImage(),
            referredByItems = item.referredByItems?.map { toCommentary(it) },
            userid = item.userid,
            sectionLinks = item.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = item.sourceURL,
            hidden = hidden
        )
    }

    /**
     * The item as a [Commentary], for `with(CommentaryMapper) { item.toCommentary() }`: a comment
     * by another user ([isOtherUser]) can't be deleted by the user; a status re-flipped without a
     * text of its own ([isReflip]) shows its link as its text.
     */
    @JvmName("feedItemToCommentary")
    fun FeedItem.toCommentary(isOtherUser: Boolean = false, isReflip: Boolean = false): Commentary =
        toCommentary(this, hidden = false, showUrlAsText = isReflip).copy(canDelete = !isOtherUser)

    /**
     * Copies the same fields as toCommentary, but hidden is taken from the legacy commentary and
     * authorDescription is carried over, which the FeedItem mapping does not pass.
     */
    fun toCommentaryFromLegacy(commentary: flipboard.model.Commentary): Commentary {
        return Commentary(
            id = commentary.id,
            type = commentary.type,
            text = commentary.text,
            dateCreated = commentary.dateCreated,
            authorDisplayName = commentary.authorDisplayName,
            authorUsername = commentary.authorUsername,
            authorDescription = commentary.authorDescription,
            authorImage = commentary.authorImage?.toValidImage(),
            referredByItems = commentary.referredByItems?.map { toCommentaryFromLegacy(it) },
            userid = commentary.userid,
            sectionLinks = commentary.sectionLinks?.mapNotNull { it.toValidSectionLink() },
            sourceURL = commentary.sourceURL,
            hidden = commentary.hidden
        )
    }
}
