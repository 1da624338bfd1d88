package app.commentary

import flipboard.toolbox.usage.UsageEvent

/**
 * Everything the comment screen of an item needs: whether the user may reply, the ids to load and
 * post comments with, the item and its attribution as shown at the top, the section it is opened
 * from, and what to report in usage events.
 */
data class CommentaryDetail(
    val canReply: Boolean,
    val itemId: String,
    val socialActivityId: String,
    val service: String,
    val commentary: CommentaryItem,
    val attribution: Attribution?,
    val sectionIdToReportWhenFlagged: String?,
    val sourceSectionRemoteId: String,
    val sourceSectionLabel: String?,
    val isMagazineComment: Boolean,
    val flippedSectionRemoteId: String?,
    val actionFrom: String,
    val filterType: UsageEvent.Filter?,
)
