/*
 * A full-bleed video view whose label names the sponsor.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/** A video on a sponsored video page: the still fills the area and the sponsor is named over it. */
class SponsoredVideoItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    init {
        setIsFullBleed(true)
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // The sponsor is taken from sponsoredBy, then presentedBy, then the advertiser name. With
        // none, the label is hidden.
        val sponsor = item.sponsoredBy ?: item.presentedBy ?: item.advertiserName
        setLabel(sponsor?.let { resources.getString(res.R.string.sponsored_by_format, it) })
    }
}
