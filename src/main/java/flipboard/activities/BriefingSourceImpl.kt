package flipboard.activities

/**
 * A login asked for outside a briefing action (commenting, connecting a service): the login
 * screen keeps its plain header; [topicName] names the topic when there is one.
 */
class BriefingSourceImpl(topicName: String?) : BriefingLoginAction(0, topicName)
