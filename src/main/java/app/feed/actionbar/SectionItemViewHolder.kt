/*
 * Binds a package row for a section item. Two binders fill in the shared section and feed-item
 * parts, and the holder itself loads the section image, title, optional circular avatar and author
 * text. A click on the row passes the bound item holder to the action handler.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import app.ads2.SectionActionHandler
import app.extensions.setTextOrEmpty
import app.feed.video.FeedItemHolder
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionItemViewHolder(section: Section, parent: ViewGroup, actionHandler: SectionActionHandler) :
        PackageViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.package_item_section, parent, false)) {
    private val sectionImage: FLMediaView = itemView.findViewById<FLMediaView>(R.id.package_item_section_image)
    private val sectionTitle: TextView = itemView.findViewById<TextView>(R.id.package_item_section_title)
    private val sectionAvatar: FLMediaView = itemView.findViewById<FLMediaView>(R.id.package_item_section_avatar)
    private val sectionAuthor: TextView = itemView.findViewById<TextView>(R.id.package_item_section_author)
    private val feedItemBinder: FeedItemBinder = FeedItemBinder(section, itemView, actionHandler, false)
    private val sectionItemBinder: SectionItemBinder = SectionItemBinder(itemView, actionHandler, true, false)
    /**
     * Set by bind and read by the click listener, so a click before the first bind would find it
     * uninitialized.
     */
    private lateinit var sectionItem: SectionItemViewModel

    init {
        itemView.setOnClickListener {
            actionHandler.onItemClicked(sectionItem.itemHolder, itemView, "layout")
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        sectionItem = packageItem as SectionItemViewModel

        sectionItemBinder.bind(sectionItem)
        // The item holder is assumed to be a FeedItemHolder. Any other holder type makes this cast
        // throw a ClassCastException.
        val item = (sectionItem.itemHolder as FeedItemHolder<FeedItem>).legacyItem
        feedItemBinder.bind(item, sectionItem.navContext)

        val context = itemView.context
        ImageManager.newBuilder(context)
                .load(packageItem.image)
                .into(sectionImage)

        sectionTitle.text = packageItem.title

        val avatar = packageItem.coverImage
        // Without a cover image the avatar is hidden. Otherwise it is shown again, which matters
        // for recycled rows, and loaded circle-cropped over a gray placeholder.
        if (avatar == null) {
            sectionAvatar.visibility = View.GONE
        } else {
            sectionAvatar.visibility = View.VISIBLE
            ImageManager.newBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.gray_placeholder)
                    .load(avatar)
                    .into(sectionAvatar)
        }

        sectionAuthor.setTextOrEmpty(packageItem.subtitle)
    }
}
