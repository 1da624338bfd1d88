package links

import com.flipboard.data.models.ValidSectionLink

/**
 * The link that best names where a piece of content was posted: the first magazine link, else the
 * first link that is not the author's, else null. The author link itself is shown separately.
 */
fun primarySectionLink(links: List<ValidSectionLink>): ValidSectionLink? =
    links.firstOrNull { it.feedType == "magazine" || it.type == "magazine" }
        ?: links.firstOrNull { !it.isAuthor }
