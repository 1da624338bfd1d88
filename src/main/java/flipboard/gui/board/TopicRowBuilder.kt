package flipboard.gui.board

import android.content.Context
import android.view.View
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/**
 * Results in one or more [TopicRow]
 * */
class TopicRowBuilder(context: Context, private val maxTopicsPerRow: Int) {

    private val tagLayout = TopicTagLayout(context, maxTopicsPerRow)
    /**
     * The first tag view is reused only to measure widths, and its text is overwritten for each
     * topic. topicTagViews must not be empty.
     */
    private val measureTagView: TopicTagView = tagLayout.topicTagViews[0]

    sealed class TopicRow(val type: Int) {
        class TopicChunkRow(maxTopicsPerRow: Int) : TopicRow(0) {
            val topics: MutableList<TopicInfo> = ArrayList(maxTopicsPerRow)
            /**
             * The summed outer width of the row's topics in pixels, not how many topics it holds.
             */
            var count: Int = 0
        }

        class LoadingRow : TopicRow(1)

        companion object
    }

    private val loadingRows = listOf(TopicRow.LoadingRow())
    private val topicRows = mutableListOf<TopicRow>()

    enum class DisplayMode {
        TOPICS_LIST,
        LOADING,
        HIDE_ALL,
    }

    private var displayMode: DisplayMode = DisplayMode.TOPICS_LIST

    private fun buildRow(remainingTopics: MutableList<TopicInfo>): TopicRow.TopicChunkRow {
        val topicRow = TopicRow.TopicChunkRow(maxTopicsPerRow)
        val toRemove = mutableListOf<TopicInfo>()

        for (topic in remainingTopics) {
            if (topicRow.topics.size >= maxTopicsPerRow) break

            measureTagView.setTopicText(topic.title)
            measureTagView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            val topicWidth = MarginViewGroup.HELPER.getOuterWidth(measureTagView)

            // A topic wider than a whole row is removed without being placed, so it appears in no
            // row.
            if (topicWidth > tagLayout.totalAvailableWidthForTopicTagViews) {
                // Too wide to fit in any row, so drop it
                toRemove.add(topic)
                continue
            }

            // The topic is left in remainingTopics and starts the next row.
            if (topicRow.count + topicWidth > tagLayout.totalAvailableWidthForTopicTagViews) {
                // Adding this would make the row too big, this new row is done
                break
            }

            // Add this topic to the current row
            toRemove.add(topic)
            topicRow.topics.add(topic)
            topicRow.count += topicWidth
        }
        // Removal happens after the loop, because changing the list while iterating over it would
        // throw.
        remainingTopics.removeAll(toRemove)
        return topicRow
    }

    val visibleRows: List<TopicRow>
        get() = when (displayMode) {
            DisplayMode.TOPICS_LIST -> topicRows
            // Loading shows exactly one placeholder row.
            DisplayMode.LOADING -> loadingRows
            DisplayMode.HIDE_ALL -> emptyList()
        }

    fun setDisplayMode(displayMode: DisplayMode) {
        this.displayMode = displayMode
    }

    fun setTopics(topics: List<TopicInfo>) {
        val remainingTopics = topics.toMutableList()
        topicRows.clear()

        // Each pass removes at least one topic as long as maxTopicsPerRow is positive, so the loop
        // ends. Rows from earlier calls are replaced.
        while (remainingTopics.isNotEmpty()) {
            val row = buildRow(remainingTopics)
            topicRows.add(row)
        }
    }
}
