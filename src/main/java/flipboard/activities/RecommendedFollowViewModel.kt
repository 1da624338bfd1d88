/*
 * Reads the branch properties stored through the repository and sends enter and exit usage events
 * for the first-launch recommended-follow screen. Both events are tagged with the
 * recommended_follow type and a nav_from of firstlaunch.
 */
package flipboard.activities

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties
import flipboard.toolbox.usage.UsageEvent

class RecommendedFollowViewModel(private val branchRepository: BranchRepository) : ViewModel() {
    /**
     * Returns null when nothing is stored, and the activity treats that as an error.
     */
    fun loadBranchProperties(context: Context): BranchProperties? = branchRepository.getStoredProperties(context)

    fun trackEnter() {
        val event = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }

    fun trackExit(success: Boolean) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.branch_firstlaunch
        )
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.recommended_follow
        // The outcome is sent as 1 when the user followed and 0 when the user skipped.
        event[UsageEvent.CommonEventData.success] = if (success) 1 else 0
        event[UsageEvent.CommonEventData.nav_from] = "firstlaunch"
        event.submit()
    }
}
