/*
 * Lists a story roundup in a RecyclerView. Position 0 is a header and each later position shows
 * one entry from items, so the count is items.size + 1. Tapping a story opens it within the
 * section and records the tap with the usage tracker.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import flipboard.gui.bindViewHolderView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section

import app.R
import usage.UsageTracker
import util.activityFor

class StoryRoundupAdapter constructor(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.feed_item_story_roundup_item, parent, false)) {

        val storyTitle: TextView by bindViewHolderView(R.id.story_title)
        val storyPublisher: TextView by bindViewHolderView(R.id.story_publisher)
        val similarStoryView: View by bindViewHolderView(R.id.similar_story)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.feed_item_story_roundup_header, parent, false))

    /**
     * The extra row is the header, so an empty list still shows the header.
     */
    override fun getItemCount() = items.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // Steps past the header row: adapter position 3 shows items[2].
            val index = position - 1
            val similarItem = items[index]
            holder.storyTitle.text = similarItem.strippedTitle

            var publisherName = similarItem.authorSectionLink?.title
            // Falls back to the item's initials when the author link has no title or its title
            // contains the CDN host string.
            if (publisherName == null || publisherName.contains("cdn.flipboard.com")) {
                publisherName = AvatarDrawables.initials(similarItem)
            }
            holder.storyPublisher.text = publisherName

            holder.similarStoryView.setOnClickListener {
                val validItem = similarItem.toValidItem()
                // An item that toValidItem rejects is not opened, but the tap is still recorded.
                validItem?.let { v ->
                    openItem(
                            v,
                            section,
                            index + 1,
                            holder.similarStoryView.activityFor(),
                            false,
                            holder.similarStoryView,
                            "story_roundup"
                    )
                }

                UsageTracker.recordStory(section, similarItem, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == 0) HeaderViewHolder(parent) else StoryViewHolder(parent)

    /**
     * View type 0 is the header and 1 is a story; onCreateViewHolder builds holders from these
     * same values.
     */
    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1
}
