/*
 * Binds a topic header row that shows the title, the follower count and an optional subsections
 * bar. The bar receives the section's remote id, the saved bar state given to the constructor, and
 * the handler's subsection click callback. The title and followers come from the parent section
 * when the item has one.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.SectionActionHandler
import util.bindTo
import app.ads2.formatTitle
import app.events.DefaultObserver
import app.extensions.observeOnMainThread
import app.extensions.setTextOrEmpty
import app.quaravan.QuaraVanSection
import flipboard.gui.ActivePageRecyclerViewWrapper.ActivePage
import flipboard.gui.section.AvatarDrawables
import flipboard.service.Section
import flipboard.space.QuaraVanSubsectionsBar

class TopicHeaderViewHolder(parent: ViewGroup,
    private val subsectionsBarState: QuaraVanSection.ParcelState?,
    private val actionHandler: SectionActionHandler) :
        PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)),
        ActivePage {

    private val topicTitleView: TextView = itemView.findViewById<TextView>(R.id.feed_header_topic_title)
    private val followersCountView: TextView = itemView.findViewById<TextView>(R.id.feed_header_topic_followers_count)
    private val subsectionsBar: QuaraVanSubsectionsBar =
        itemView.findViewById<QuaraVanSubsectionsBar>(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: PackageItem, section: Section) {
        val item = packageItem as TopicHeaderItem
        // The bar is shown only when subsections exist and is hidden explicitly otherwise, so a
        // recycled header does not keep a stale bar.
        if (!item.subsections.isNullOrEmpty()) {
            subsectionsBar.subsectionBarVisible = true
            subsectionsBar.bindSubsections(item.subsections, section.remoteId, subsectionsBarState,
                actionHandler::onClickSubsection)
        } else {
            subsectionsBar.subsectionBarVisible = false
        }

        // A subsection's header shows its parent section's title and follower count, falling back
        // to the section being bound.
        val headerSection = item.parentSection ?: section
        topicTitleView.text = headerSection.displayTitle?.formatTitle()
        // Each emitted follower metric is formatted for display. A missing value becomes an empty
        // string, and the text is set on the main thread.
        headerSection.getMetrics("follower")
            .map { it.value?.let { value -> AvatarDrawables.formatMetric(itemView.context, value) } ?: "" }
            .observeOnMainThread()
            .doOnNext { followersCountView.setTextOrEmpty(it) }
            .bindTo(itemView)
            .subscribe(DefaultObserver())
    }
}
