/*
 * Reports branch as enabled only when the repository says it is initialized, checked on each read.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchRepository

class FirstLaunchCoverViewModel(private val branchRepository: BranchRepository) : ViewModel() {
    val isBranchEnabled: Boolean
        get() = branchRepository.isInitialized()
}
