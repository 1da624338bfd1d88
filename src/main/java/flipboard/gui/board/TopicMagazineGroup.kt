/*
 * Groups topics and magazines under optional titles, with a separate mutable expanded flag for
 * each list.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

class TopicMagazineGroup (
    val topicGroupTitle: String?,
    val magazineGroupTitle: String? = null,
    var isExpandedTopics: Boolean = false,
    var isExpandedMagazines: Boolean = false,
    val topics: MutableList<TopicInfo> = mutableListOf(),
    val magazines: MutableList<TopicInfo> = mutableListOf(),
)
