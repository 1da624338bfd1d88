/*
 * Binds a feed item row to its view: each bind stores the row, hands the item to a FeedItemBinder
 * for its long-press and overflow menu, then fills the image, title, avatar and publisher from the
 * row's CoverItem2 and the item. The tap listener is set once in init and reads the last stored
 * row, so a recycled holder always opens the item it shows now.
 */
package app.feed.actionbar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.ads2.ImageManager
import app.ads2.SectionActionHandler
import flipboard.gui.FLMediaView
import flipboard.service.Section

/**
 * The row of one plain feed item: its image, title and publisher. A tap opens the item; a long
 * press (or the overflow button) shows its actions.
 */
class ArticleItemViewHolder(section: Section, parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_section, parent, false)) {
    private val image: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val title: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val publisher: TextView = itemView.findViewById(R.id.package_item_section_author)
    /**
     * False gives the full menu: like, share and the item's details.
     */
    private val feedItemBinder = FeedItemBinder(section, itemView, actionHandler, false)
    private var row: ArticleItemViewModel? = null

    init {
        // Before the first bind row is null and a tap does nothing.
        itemView.setOnClickListener {
            row?.let { actionHandler.onItemClicked(it.itemHolder, itemView, it.navContext) }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val row = packageItem as ArticleItemViewModel
        this.row = row
        val item = row.itemHolder.legacyItem
        feedItemBinder.bind(item, row.navContext)
        val cover = row.cover
        val context = itemView.context
        // Both branches set visibility because a recycled holder may still hide the view from an
        // earlier item.
        if (cover.image == null) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            ImageManager.newBuilder(context).load(cover.image).into(image)
        }
        // Falls back to the item's source domain, then to an empty string, so no old title stays
        // on a recycled row.
        title.text = cover.title ?: item.sourceDomain ?: ""
        val authorImage = item.authorImage
        if (authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageManager.newBuilder(context).circleCrop().placeholder(R.drawable.gray_placeholder).load(authorImage).into(avatar)
        }
        // The author's name wins over the cover's publisher; for example an article with no author
        // name but a known link shows that link's title.
        publisher.text = item.authorDisplayName ?: cover.publisher ?: item.sourceDomain ?: ""
    }
}
