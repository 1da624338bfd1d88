/*
 * Abstract package item that copies a cover holder's image, text, subtitle, caption, section link
 * and thumbnail into fields once, at construction.
 */
package app.feed.actionbar

import app.ads2.formatUrl
import app.feed.video.CoverItemHolder
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

abstract class CoverPackageItem(
    viewType: ItemType.Types.ViewType,
    val coverItem: CoverItemHolder<FeedItem>
) : PackageItem(viewType, false, false, false), CoverItem {
    val coverImage = coverItem.image
    /**
     * Falls back from the text to the image URL, then to the formatted image URL path.
     */
    val coverText = coverItem.text ?: coverItem.image?.url ?: coverItem.image?.urlPath?.formatUrl()
    val coverSubtitle = coverItem.subtitle
    val coverCaption = coverItem.caption
    val coverSectionLink = coverItem.sectionLink
    val coverThumbnail: ValidImage? = coverItem.thumbnail
}
