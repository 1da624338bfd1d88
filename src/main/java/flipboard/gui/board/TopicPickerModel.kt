/*
 * Turns groups of topics and magazines into the flat list of headers, topic rows, magazine items
 * and "more" items that the adapter shows. Topics are packed into rows by their measured pixel
 * width, and the current mode picks which list `items` returns. Selection is kept in
 * selectedTopicsMap by remote id and in selectedTopicGroup. Changes made while search results show
 * are queued and merged by applyPendingChanges, which then returns to baseMode. Every rebuild
 * appends to shared lists, so those lists must be cleared before all groups are rebuilt again.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The layout ids and header titles are used only while the model is built: the ids to make the
 * measuring view, the titles for selectedTopicGroup.
 */
class TopicPickerModel(private val adapter: TopicPickerCloud.TopicPickerAdapter, maxTopicRowWidth: Int, topicRowLayoutResId: Int, topicTagViewLayoutResId: Int, selectedTopicsHeaderTitle: String?, selectedMagazineHeaderTitle: String?) {

    /**
     * Non-selected groups, kept in the order they were added. In follow-only modes
     * applyPendingChanges takes groups.last(), so at least one group must have been added by then.
     */
    private val groups = mutableListOf<TopicMagazineGroup>()
    private val selectedTopicGroup = TopicMagazineGroup(selectedTopicsHeaderTitle, selectedMagazineHeaderTitle)

    /**
     * Keyed by remoteid. setSelectedItems adds entries but never removes them, and
     * toggleTopicSelection adds or removes one at a time.
     */
    private val selectedTopicsMap = HashMap<String, TopicInfo>()

    /**
     * In ORIGINAL_LIST base mode, the topic headers and rows of every group are appended here.
     * Magazine items always go to the magazine lists instead.
     */
    private val originalItems = mutableListOf<ListItem>()

    private val topicWidthCache = HashMap<String, Int>()

    /**
     * searchTopics and searchDeselectedTopics hold selection changes made while in SEARCH_RESULTS
     * mode, until applyPendingChanges merges them.
     */
    private val searchItems = ArrayList<ListItem>()
    private val searchTopics = ArrayList<TopicInfo>()
    private val searchDeselectedTopics = ArrayList<TopicInfo>()

    private val selectedTopicItems = ArrayList<ListItem>()
    private val otherTopicItems = ArrayList<ListItem>()
    private val selectedMagazineItems = ArrayList<ListItem>()
    private val otherMagazineItems = ArrayList<ListItem>()

    /**
     * Both are rebuilt from the four lists above by updateGroupMoreItems. moreToFollowItems draws
     * on the shared "other" lists, so it spans all non-selected groups, while its MoreItems point
     * at the group updated last.
     */
    private val followingItems = ArrayList<ListItem>()
    private val moreToFollowItems = ArrayList<ListItem>()

    val items: List<TopicPickerModel.ListItem>
        get() = when (mode) {
            DisplayMode.ORIGINAL_LIST -> originalItems
            DisplayMode.SEARCH_RESULTS -> searchItems
            // HIDE_ALL returns a new empty list, so nothing changes on hidden data.
            DisplayMode.HIDE_ALL -> ArrayList()
            DisplayMode.FOLLOWING_ONLY -> followingItems
            DisplayMode.MORE_TO_FOLLOW_ONLY -> moreToFollowItems
        }

    /**
     * Never attached to the screen. It is only filled with a title and measured to size topic
     * tags.
     */
    private val tagMeasureView: TopicTagView

    /** Max available width in a row of topics */
    private val availableRowWidth: Int

    /**
     * @param maxTopicRowWidth maximum width of a row of topics allowed within the parent.
     *
     * @param topicTagViewLayoutResId layout resource for each topic tag (inflated and manipulated
     * simply to measure it's width).
     */
    init {
        val inflater = LayoutInflater.from(FlipboardManager.instance.appContext)
        // The row is inflated without a parent only to read its horizontal padding. The tag is
        // inflated against the row, without being attached, so it gets that row's layout params
        // and its margins can be measured. For example, maxTopicRowWidth 1000 with 16 px of
        // padding on each side gives 968.
        val testTopicTagRow = inflater.inflate(topicRowLayoutResId, null) as ViewGroup
        tagMeasureView = inflater.inflate(topicTagViewLayoutResId, testTopicTagRow, false) as TopicTagView
        availableRowWidth = maxTopicRowWidth - testTopicTagRow.paddingLeft - testTopicTagRow.paddingRight
    }

    fun hideAll() {
        setMode(DisplayMode.HIDE_ALL)
    }

    /**
     * Returns the live map, so callers that change it change the model's selection directly.
     */
    fun getSelectedTopicsMap(): HashMap<String, flipboard.model.TopicInfo> {
        return selectedTopicsMap
    }

    /**
     * Replaces the selected group's contents and adds them to the map. The rebuild appends to the
     * item lists without clearing them.
     */
    fun setSelectedItems(topics: List<flipboard.model.TopicInfo>, magazines: List<flipboard.model.TopicInfo>) {
        selectedTopicGroup.topics.clear()
        selectedTopicGroup.magazines.clear()
        for (topic in topics) {
            selectedTopicsMap.put(topic.remoteid, topic)
        }
        for (magazine in magazines) {
            selectedTopicsMap.put(magazine.remoteid, magazine)
        }
        selectedTopicGroup.topics.addAll(topics)
        selectedTopicGroup.magazines.addAll(magazines)

        rebuildGroupItems(selectedTopicGroup)
    }

    /**
     * Topics and magazines whose remote id matches a selected one are left out of this group's
     * rows, so selected items should be set first.
     */
    fun addTopicGroup(topicGroup: TopicMagazineGroup) {
        groups.add(topicGroup)
        rebuildGroupItems(topicGroup)
    }

    // Returns true if selected, false if unselected or no change (quasi-topic)
    fun toggleTopicSelection(topic: flipboard.model.TopicInfo): Boolean {
        if (topic.isQuasiTopic) {
            return false
        }
        if (selectedTopicsMap.containsKey(topic.remoteid)) {
            selectedTopicsMap.remove(topic.remoteid)
            if (mode == DisplayMode.SEARCH_RESULTS) {
                searchTopics.remove(topic)
                searchDeselectedTopics.add(topic)
            }
            return false
        } else {
            selectedTopicsMap.put(topic.remoteid, topic)
            if (mode == DisplayMode.SEARCH_RESULTS) {
                searchTopics.add(topic)
                searchDeselectedTopics.remove(topic)
            }
            return true
        }
    }

    // Whether shown in the adapter's "Following" vs "More to follow" views
    private fun isFollowOnlyMode(): Boolean {
        return baseMode == DisplayMode.FOLLOWING_ONLY || baseMode == DisplayMode.MORE_TO_FOLLOW_ONLY
    }

    /**
     * Each implementation returns a distinct view type from 0 to 3.
     */
    interface ListItem {
        fun getType(): Int
    }

    /**
     * rowWidth is the sum of the outer widths, margins included, of the tags placed by fillRow.
     */
    class TopicRow : TopicPickerModel.ListItem {
        val topics: MutableList<TopicInfo> = ArrayList(4)
        var rowWidth: Int = 0

        override fun getType(): Int {
            return 0
        }
    }

    class HeaderItem(val title: String?) : TopicPickerModel.ListItem {

        override fun getType(): Int {
            return 1
        }
    }

    class TopicItem(val topic: TopicInfo) : TopicPickerModel.ListItem {

        override fun getType(): Int {
            return 2
        }
    }

    /**
     * moreCount is the group's full count for the selected group and -1 otherwise. isExpandable
     * reflects the group's current expanded flag for this item's type.
     */
    class MoreItem(val moreCount: Int, val groupType: String, val following: Boolean, val group: TopicMagazineGroup) : TopicPickerModel.ListItem {

        val isExpandable: Boolean
            get() = if (groupType == "topic") group.isExpandedTopics else group.isExpandedMagazines

        override fun getType(): Int {
            return 3
        }
    }

    enum class DisplayMode {
        ORIGINAL_LIST,
        SEARCH_RESULTS,
        HIDE_ALL,
        FOLLOWING_ONLY,
        MORE_TO_FOLLOW_ONLY
    }

    private var mode = DisplayMode.ORIGINAL_LIST

    /** Mode to return to once search results are dismissed. */
    private var baseMode = mode

    /**
     * With no pending changes, this only drops the search list and restores baseMode. In
     * follow-only views, newly selected items are flagged and moved to the front of the last
     * group, replacing any copy with the same remote id. Unfollowed items stay in the selected
     * group but are flagged unselected. In other views, new selections are prepended to the
     * selected group, and deselections remain only in the map.
     */
    fun applyPendingChanges() {
        if (searchTopics.isNotEmpty() || searchDeselectedTopics.isNotEmpty()) {
            // Move existing searched topics/magazines to the top
            val newTopicItems = searchTopics.filter(flipboard.model.TopicInfo::isTopic)
            val newMagazineItems = searchTopics.filter(flipboard.model.TopicInfo::isMagazine)
            val unfollowingTopicItems = searchDeselectedTopics.filter(flipboard.model.TopicInfo::isTopic)
            val unfollowingMagazineItems = searchDeselectedTopics.filter(flipboard.model.TopicInfo::isMagazine)
            // In follow-only views, move new items into the last group, else add them to the top of the selected group
            if (isFollowOnlyMode()) {
                for (item in newTopicItems) {
                    item.isSelected = true
                }
                for (item in newMagazineItems) {
                    item.isSelected = true
                }

                val group = groups.last()

                // Remove duplicates from the last group
                for (topic in newTopicItems) {
                    val existing = group.topics.find { Section.isSameRemoteId(topic.remoteid, it.remoteid) }
                    if (existing != null) {
                        group.topics.remove(existing)
                    }
                }
                for (magazine in newMagazineItems) {
                    val existing = group.magazines.find { Section.isSameRemoteId(magazine.remoteid, it.remoteid) }
                    if (existing != null) {
                        group.magazines.remove(existing)
                    }
                }
                // Add to the top of the last group
                group.topics.addAll(0, newTopicItems)
                group.magazines.addAll(0, newMagazineItems)
                // Mark unfollowed items as unselected
                for (tagInfo in unfollowingTopicItems) {
                    val index = selectedTopicGroup.topics.indexOfFirst { Section.isSameRemoteId(tagInfo.remoteid, it.remoteid) }
                    if (index >= 0) {
                        selectedTopicGroup.topics[index].isSelected = false
                    }
                }
                for (magazineInfo in unfollowingMagazineItems) {
                    val index = selectedTopicGroup.magazines.indexOfFirst { Section.isSameRemoteId(magazineInfo.remoteid, it.remoteid) }
                    if (index >= 0) {
                        selectedTopicGroup.magazines[index].isSelected = false
                    }
                }
            } else {
                selectedTopicGroup.topics.addAll(0, newTopicItems)
                selectedTopicGroup.magazines.addAll(0, newMagazineItems)
            }
            // Rebuild groups
            originalItems.clear()
            // Selected items
            selectedTopicItems.clear()
            selectedMagazineItems.clear()
            // Rebuild others
            otherTopicItems.clear()
            otherMagazineItems.clear()

            // The selected group is rebuilt first, so its header and rows come before the other
            // groups in originalItems.
            rebuildGroupItems(selectedTopicGroup)
            for (group in groups) {
                rebuildGroupItems(group)
            }
            searchTopics.clear()
            searchDeselectedTopics.clear()
        }

        searchItems.clear()
        // setMode notifies the adapter, which then reads the restored list.
        setMode(baseMode)
    }

    /**
     * baseMode also decides where rebuildGroupItems writes. Groups rebuilt before this call went
     * into originalItems, so only rebuilds done afterwards fill the follow lists.
     */
    fun showFollowingOnly() {
        setMode(DisplayMode.FOLLOWING_ONLY)
        baseMode = mode
    }

    fun showMoreToFollowOnly() {
        setMode(DisplayMode.MORE_TO_FOLLOW_ONLY)
        baseMode = mode
    }

    /**
     * Results are checked against every selected key with isSameRemoteId, which costs results
     * times selections comparisons. Matches are flagged as selected. Only feed types "topic" and
     * "magazine" are kept: topics go into rows and magazines become single items.
     */
    fun setSearchResults(searchResults: List<flipboard.model.TopicInfo>, topicsHeader: String?, magazinesHeader: String?) {
        val finalResults = ArrayList(searchResults)
        // Mark results that are already selected
        val selectedInSearch = finalResults.filter { info ->
            selectedTopicsMap.keys.any { Section.isSameRemoteId(it, info.remoteid) }
        }
        selectedInSearch.forEach { it.isSelected = true }

        val topicResults = finalResults.filter { it.feedType == "topic" }.toMutableList()
        val magazineResults = finalResults.filter { it.feedType == "magazine" }

        // Follow-only views pack up to 4 topics in a row. Otherwise each topic gets its own row,
        // so 3 topic results give 3 rows.
        val maxRowItems = if (isFollowOnlyMode()) 4 else 1
        searchItems.clear()
        if (topicsHeader != null && !topicResults.isEmpty()) {
            searchItems.add(HeaderItem(topicsHeader))
        }
        // The loop ends because fillRow always removes the first remaining topic, either placing
        // it or dropping it as too wide. A row can stay empty if only oversized tags are left.
        while (!topicResults.isEmpty()) {
            val row = TopicRow()
            fillRow(row, topicResults, maxRowItems)
            searchItems.add(row)
        }
        if (magazinesHeader != null && !magazineResults.isEmpty()) {
            searchItems.add(HeaderItem(magazinesHeader))
        }
        for (result in magazineResults) {
            searchItems.add(TopicItem(result))
        }

        setMode(DisplayMode.SEARCH_RESULTS)
    }

    // Returns whether any topic was added to the row
    private fun fillRow(topicRow: TopicRow, topicsToAdd: MutableList<TopicInfo>, maxRowItems: Int): Boolean {
        var filledAny = false
        val toRemove = mutableListOf<TopicInfo>()
        for (info in topicsToAdd) {
            val tagWidth = measureTopicWidth(info)
            if (tagWidth > availableRowWidth) {
                toRemove.add(info)
            } else if ((topicRow.topics.size < maxRowItems) && (topicRow.rowWidth + tagWidth) <= availableRowWidth) {
                toRemove.add(info)
                topicRow.topics.add(info)
                topicRow.rowWidth += tagWidth
                filledAny = true
            } else {
                // If you cant fit it on a row, break before next
                break
            }
        }
        // Removal happens after the loop because removing from the list while iterating it would
        // throw ConcurrentModificationException.
        topicsToAdd.removeAll(toRemove)
        return filledAny
    }

    /**
     * The selected group keeps all its entries. Other groups drop entries already selected. A
     * topic header is added when the title is not blank, and in follow-only modes only if topics
     * remain. The magazine header is always added when there are magazines.
     */
    private fun rebuildGroupItems(group: TopicMagazineGroup) {
        val isSelectedTopicGroup = group == selectedTopicGroup

        val rawTopics = if (isSelectedTopicGroup) selectedTopicGroup.topics else group.topics.filter { topic ->
            selectedTopicGroup.topics.none { selected -> Section.isSameRemoteId(selected.remoteid, topic.remoteid) }
        }
        val topicInfos = rawTopics.toMutableList()

        val rawMagazines = if (isSelectedTopicGroup) selectedTopicGroup.magazines else group.magazines.filter { magazine ->
            selectedTopicGroup.magazines.none { selected -> Section.isSameRemoteId(selected.remoteid, magazine.remoteid) }
        }
        val magazineInfos = rawMagazines.toMutableList()

        // The lists of the view to come back to are built, also while search results show.
        val topicItems = when {
            baseMode == DisplayMode.ORIGINAL_LIST -> originalItems
            isSelectedTopicGroup -> selectedTopicItems
            else -> otherTopicItems
        }

        val magazineItems = when {
            isSelectedTopicGroup -> selectedMagazineItems
            else -> otherMagazineItems
        }

        // Only topic-side items are counted for the insert notification. If originalItems held 5
        // items and this adds a header and 2 rows, the adapter gets notifyItemRangeInserted(5, 3).
        val startCount = topicItems.count()
        var endCount = startCount

        val headerTitle = group.topicGroupTitle
        if (headerTitle != null && (!headerTitle.isBlank() && (!isFollowOnlyMode() || !topicInfos.isEmpty()))) {
            topicItems.add(HeaderItem(headerTitle))
            endCount++
        }

        while (topicInfos.isNotEmpty()) {
            val row = TopicRow()
            fillRow(row, topicInfos, 4)
            topicItems.add(row)
            endCount++
        }

        if (!magazineInfos.isEmpty()) {
            magazineItems.add(HeaderItem(group.magazineGroupTitle))

            for (m in magazineInfos) {
                magazineItems.add(TopicItem(m))
            }
        }
        if (isFollowOnlyMode()) {
            updateGroupMoreItems(group)
        } else if (mode == DisplayMode.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(startCount, endCount - startCount)
        }
    }

    /**
     * Widths are cached by title, so topics with equal titles are measured once. UNSPECIFIED specs
     * let the tag take its natural width.
     */
    private fun measureTopicWidth(topic: flipboard.model.TopicInfo): Int {
        val cachedWidth = topicWidthCache[topic.title]
        if (cachedWidth != null)
            return cachedWidth

        tagMeasureView.setTopicText(topic.title)
        tagMeasureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Measure the entire width, including margins
        val outerWidth = MarginViewGroup.HELPER.getOuterWidth(tagMeasureView)
        topicWidthCache[topic.title.orEmpty()] = outerWidth
        return outerWidth
    }

    /**
     * Every mode change refreshes the whole adapter, because `items` now points at a different
     * list.
     */
    private fun setMode(newMode: DisplayMode) {
        mode = newMode
        adapter.notifyDataSetChanged()
    }

    /**
     * Flips isExpandedMagazines, which in updateGroupMoreItems widens the magazine slice from 7
     * items to all of them.
     */
    fun toggleTopicGroupExpanded(group: TopicMagazineGroup) {
        group.isExpandedMagazines = !group.isExpandedMagazines
        updateGroupMoreItems(group)
    }

    /**
     * Flips isExpandedTopics, which widens the topic slice from 5 items to all of them.
     */
    fun toggleMagazineGroupExpanded(group: TopicMagazineGroup) {
        group.isExpandedTopics = !group.isExpandedTopics
        updateGroupMoreItems(group)
    }

    /**
     * Limits count list items, headers and rows included, not topics. For example, the selected
     * group with 8 topic items, collapsed, shows the first 5 followed by
     * MoreItem(group.topics.size, "topic", true). When expanded with more than 5 items, a MoreItem
     * with -1 follows the full list. The adapter is notified only if this list is the one on
     * screen.
     */
    private fun updateGroupMoreItems(group: TopicMagazineGroup) {
        val isSelected = group == selectedTopicGroup
        val groupItemList = if (isSelected) followingItems else moreToFollowItems

        val topicList = if(isSelected) selectedTopicItems else otherTopicItems
        val magazineList = if(isSelected) selectedMagazineItems else otherMagazineItems

        val actualTopicLength = if (group.isExpandedTopics) topicList.size else Math.min(topicList.size, 5)
        val actualMagazineLength = if (group.isExpandedMagazines) magazineList.size else Math.min(magazineList.size, 7)

        groupItemList.clear()
        groupItemList.addAll(topicList.subList(0, actualTopicLength))
        if (actualTopicLength < topicList.size) {
            if (isSelected) {
                groupItemList.add(MoreItem(group.topics.size, "topic", true, group))
            } else {
                groupItemList.add(MoreItem(-1, "topic", false, group))
            }
        } else if (actualTopicLength > 5) {
            groupItemList.add(MoreItem(-1, "topic", false, group))
        }
        groupItemList.addAll(magazineList.subList(0, actualMagazineLength))
        if (actualMagazineLength < magazineList.size) {
            if (isSelected) {
                groupItemList.add(MoreItem(group.magazines.size, "magazine", true, group))
            } else {
                groupItemList.add(MoreItem(-1, "magazine", false, group))
            }
        } else if (actualMagazineLength > 7) {
            groupItemList.add(MoreItem(-1, "magazine", false, group))
        }

        if ((isSelected && mode == DisplayMode.FOLLOWING_ONLY) ||
                (!isSelected && mode == DisplayMode.MORE_TO_FOLLOW_ONLY)) {
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Matches by exact remoteid equality, not isSameRemoteId, and copies only the author,
     * followers and tile image onto the selected group's magazine.
     */
    fun updateMagazineInfo(magazines: List<TopicInfo>) {
        for (topicInfo in magazines) {
            selectedTopicGroup.magazines.find { it.remoteid == topicInfo.remoteid }?.apply {
                author = topicInfo.author
                followers = topicInfo.followers
                tileImage = topicInfo.tileImage
            }
        }
        // Cleared because rebuildGroupItems appends to these lists. The original list holds the
        // rows of every group, so all groups are rebuilt, the selected one first, and shown anew.
        originalItems.clear()
        selectedTopicItems.clear()
        selectedMagazineItems.clear()
        otherTopicItems.clear()
        otherMagazineItems.clear()
        // Rebuild groups
        rebuildGroupItems(selectedTopicGroup)
        for (group in groups) {
            rebuildGroupItems(group)
        }
        // Refreshes once more after all rebuilds, because in ORIGINAL_LIST mode the rebuilds
        // reported only insertions onto lists that were just cleared.
        adapter.notifyDataSetChanged()
    }
}
