/*
 * Wraps a TopicRowBuilder and maps its rows and modes to this class's own types, so callers need
 * not see the builder. Each read of visibleRows builds new Row objects from the builder's current
 * rows. setTopics and setDisplayMode forward straight to the builder, so their changes show on the
 * next read.
 */
package flipboard.gui.board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of the topic picker list: the topics laid out in rows by [TopicRowBuilder], or one
 * placeholder row while loading, or nothing.
 */
class TopicList(context: Context, maxTopicsPerRow: Int) {

    private val builder = TopicRowBuilder(context, maxTopicsPerRow)

    /** A row of the list; [type] 1 is the loading placeholder, 0 a row of topics. */
    sealed class Row(val type: Int) {
        class Topic(val topics: List<TopicInfo>) : Row(0)

        class Loading : Row(1)
    }

    /**
     * Each mode carries the builder mode it stands for, so setDisplayMode only passes that value
     * on.
     */
    enum class DisplayMode(internal val builderMode: TopicRowBuilder.DisplayMode) {
        TOPICS_LIST(TopicRowBuilder.DisplayMode.TOPICS_LIST),
        LOADING(TopicRowBuilder.DisplayMode.LOADING),
        HIDE_ALL(TopicRowBuilder.DisplayMode.HIDE_ALL),
    }

    /** The rows shown in the current display mode. */
    val visibleRows: List<Row>
        get() = builder.visibleRows.map { row ->
            when (row) {
                is TopicRowBuilder.TopicRow.TopicChunkRow -> Row.Topic(row.topics)
                is TopicRowBuilder.TopicRow.LoadingRow -> Row.Loading()
            }
        }

    /** Lays [topics] out in rows, in place of the rows already there. */
    fun setTopics(topics: List<TopicInfo>) = builder.setTopics(topics)

    fun setDisplayMode(displayMode: DisplayMode) = builder.setDisplayMode(displayMode.builderMode)
}
