/*
 * Boolean listener that keeps a shared link set in step with one link: true adds it and false
 * removes it. Repeated calls change nothing further, because sets ignore duplicates.
 */
package flipboard.gui.section

import flipboard.model.FeedSectionLink

internal class FeedSectionLinkSelection(
    private val links: MutableSet<FeedSectionLink>,
    private val link: FeedSectionLink
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            links.add(link)
        } else {
            links.remove(link)
        }
    }
}
