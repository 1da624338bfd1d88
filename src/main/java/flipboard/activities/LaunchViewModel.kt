/*
 * Starts a session through BranchRepository for the activity. On its callback it applies the fresh
 * properties, or stored ones when none arrive, through BranchHelper, then calls onSetupComplete.
 */
package flipboard.activities

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchRepository
import com.flipboard.data.models.BranchProperties

class LaunchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
): ViewModel() {
    fun initialize(activity: Activity, onSetupComplete: () -> Unit) {
        branchRepository.startSession(activity) { branchProperties: BranchProperties? ->
            (branchProperties ?: branchRepository.getStoredProperties(activity))?.let { resultProperties ->
                    branchHelper.applyProperties(resultProperties)
                }
                // Runs on every callback, even when neither source yields properties, so
                // LaunchActivity finishes either way.
                onSetupComplete()
            }
    }
}
