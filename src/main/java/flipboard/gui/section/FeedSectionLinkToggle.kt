/*
 * Adds the given link to the shared set when passed true and removes it when passed false. Adding
 * a present link or removing an absent one leaves the set unchanged.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionLinkToggle(private val links: MutableSet<FeedSectionLink>, private val link: FeedSectionLink) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            links.add(link)
        } else {
            links.remove(link)
        }
    }
}
