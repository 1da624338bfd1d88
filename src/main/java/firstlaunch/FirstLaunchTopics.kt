package firstlaunch

import android.app.Activity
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
     * Ends [activity]'s step of the first-launch flow: the screen closes with the result it has
     * set, and the screen that opened it goes on with [selectedTopics].
     */
    @JvmStatic
    fun continueFlow(activity: Activity) {
        activity.finish()
    }
}
