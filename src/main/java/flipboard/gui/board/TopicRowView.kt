package flipboard.gui.board

/** One row of the topic picker: the row of topic tags [TopicTagLayout]. */
typealias TopicRowView = TopicTagLayout
