/*
 * Exposes Group's properties through getter-style extension functions, so callers written against
 * getters compile against Group; each returns the property as it is, with no copy or fallback, and
 * getAd gives the page's ad holder.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdService

// Getter-call forms of Group's properties, for callers written against getters
// (group.getItems(), group.getTemplate() ...).

fun Group.getItems(): List<FeedItem> = items

fun Group.getTemplate(): SectionPageTemplate = template

fun Group.getPagebox(): SidebarGroup? = pagebox

fun Group.getFranchiseMeta(): FranchiseMeta? = franchiseMeta

fun Group.getFirstItemDisplayNumber(): Int = firstItemDisplayNumber

fun Group.getPageType(): Group.PageType = pageType

/** The ad of an ad page, null for other pages. */
fun Group.getAd(): AdService.AdHolder? = adHolder
