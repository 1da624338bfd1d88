/*
 * Shows an invite as a full-page section cover. The page starts from a placeholder loading group.
 * The init block adds a SectionCover bound to the section and invite and marks the page as a
 * magazine cover.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.section.cover.SectionCover
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section

/**
 * A [SectionPage] that contains an [Invite].
 */
@SuppressLint("ViewConstructor")
class InviteSectionView(context: Context, val invite: Invite, section:Section, parentSection:Section?, navFrom:String) : SectionPage(context, Group(null, SectionTemplates.singleItemTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.GroupType.LOADING), section, parentSection,  null, navFrom) {

    init {
        val sectionCover =
            SectionCover(context)
        sectionCover.setInvite(section, invite)
        addItemViewHolder(SectionCoverItem(sectionCover))
        magazineCoverPage = true
    }

    /**
     * Overridden with an empty body, so nothing is drawn here for this page.
     */
    override fun drawScores(canvas: Canvas, textPaint: Paint) {}
}
