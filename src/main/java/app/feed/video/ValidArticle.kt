/*
 * Read-only contract for article-like items; the title, link and images may each be null.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * An article-like valid item: its title, the link to its author's section, the raw [item] and the
 * images shown with it.
 */
interface ValidArticle<T> {
    val title: String?
    val link: ValidSectionLink?
    val item: T
    val images: List<ValidImage>?
}
