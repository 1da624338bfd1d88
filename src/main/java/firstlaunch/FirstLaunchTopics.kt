/*
 * Holds the first-launch topic picks across screens and hands them on when the flow ends. Screens
 * write selectedTopics, and the last one then calls continueFlow; the field is volatile so each
 * thread sees the latest list.
 */
package firstlaunch

import android.app.Activity
import app.login.PrivacyPolicyState
import flipboard.model.TopicInfo

/**
 * The topics chosen during the first launch, kept while the first-launch screens follow one
 * another, and the step from one screen to the next.
 */
object FirstLaunchTopics {
    /** The topics the user picked so far, in the order picked. */
    @JvmStatic
    @Volatile
    var selectedTopics: List<TopicInfo> = emptyList()

    /**
     * Ends [activity]'s step of the first-launch flow, the last one before home: the topics in
     * [selectedTopics] are followed (those followed already stay as they are) and the app's main
     * screen opens, closing the onboarding screens.
     */
    @JvmStatic
    fun continueFlow(activity: Activity) {
        // The list is read only here, so picks changed after this call are not saved; the topics
        // are handed over before the main screen opens.
        PrivacyPolicyState.saveSelectedTopics(selectedTopics)
        PrivacyPolicyState.showMainScreen(activity)
    }
}
