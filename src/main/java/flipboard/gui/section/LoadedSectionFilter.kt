/*
 * Predicate that keeps only feed-item emissions and drops every other emission kind.
 */
package flipboard.gui.section

import flipboard.service.Section

internal object LoadedSectionFilter : (Section.FeedEmission) -> Boolean {
    override fun invoke(emission: Section.FeedEmission) = emission is Section.FeedEmission.FeedItemEmission
}
