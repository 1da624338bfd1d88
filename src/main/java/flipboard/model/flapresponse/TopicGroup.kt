/*
 * A plain holder, not an answer itself; it arrives inside the board-customizing answer's groups.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

/**
 * One group of sub-topics offered when customizing a board: its title (null for the plain group)
 * and the topics in it, some of them marked to be preselected.
 */
class TopicGroup {
    var title: String? = null
    /**
     * Starts as an empty list.
     */
    var subsections: List<TopicInfo> = emptyList()
}
