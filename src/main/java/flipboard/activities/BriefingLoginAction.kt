package flipboard.activities

/**
 * Why a briefing sent the user to log in: [actionType] 1 to follow the topic [topicName], 2 to
 * personalize; the login screen words its header after it.
 */
open class BriefingLoginAction(val actionType: Int, val topicName: String?)
