/*
 * Converts section links to topic infos and hands them to logEditTap. A link with no remote id
 * becomes a topic with an empty id.
 */
package flipboard.gui.board

import flipboard.model.FeedSectionLink
import flipboard.model.TopicInfo
import flipboard.service.Section

/**
 * [logEditTap] for a board whose topics are given as section links: each link's remote id and
 * title become a topic of the logged event.
 */
@JvmName("logEditTapLinks")
fun logEditTap(section: Section, navFrom: String, topics: List<FeedSectionLink>) {
    logEditTap(section, navFrom, topics.map { TopicInfo(it.remoteid ?: "", it.title, false) })
}
