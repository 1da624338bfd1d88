package com.flipboard.branch

import android.os.Bundle
import androidx.activity.viewModels

/**
 * Starts the Branch session for an incoming deep link and finishes itself as soon as the
 * Branch setup has completed.
 */
class BranchLaunchActivity : BaseBranchLaunchActivity() {
    private val viewModel: BranchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity finishes only after the session callback fires, whatever properties it
        // receives.
        viewModel.initBranch(this) {
            finish()
        }
    }
}
