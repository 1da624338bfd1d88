/*
 * Mutable state that one section fetch carries across its incoming pages; resultItems is filled in
 * place.
 */
package flipboard.service

import flipboard.model.FeedItem

/**
 * What one section's fetch has gathered so far: the items in feed order ([resultItems]), whether
 * the section's cover item is still to be picked from the incoming items ([shouldFindNewTocItem],
 * on a refresh), and whether the end of the fetch was already told to the section.
 */
class FetchResultState(
    val resultItems: MutableList<FeedItem>,
    var shouldFindNewTocItem: Boolean
) {
    /**
     * False until the end of the fetch has been reported to the section.
     */
    var notifiedFetchEnd: Boolean = false
}
