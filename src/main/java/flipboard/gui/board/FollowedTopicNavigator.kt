package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import app.ads2.UserCommsManager

object FollowedTopicNavigator {
    fun openFollowedTopic(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String, didInitiateFollowActionOnThisDevice: Boolean) {
        // The add-to-home tip is shown only when the follow started on this device; otherwise nothing happens.
        if (didInitiateFollowActionOnThisDevice) {
            UserCommsManager.showAddToHome(activity, followedTopicSection, navFrom)
        }
    }
}
