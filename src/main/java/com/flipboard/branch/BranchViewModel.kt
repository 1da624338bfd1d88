package com.flipboard.branch

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.BranchProperties

class BranchViewModel(
    private val branchRepository: BranchRepository,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String, String) -> Unit,
) : ViewModel() {
    /**
     * With no properties the app opens with the app's own link the activity was given
     * ([appLink], a flipboard:// link Branch has no properties for), or a null link. Otherwise
     * properties are stored before getAppLink is read.
     */
    private fun applyProperties(properties: BranchProperties?, appLink: Uri?) {
        if (properties == null) {
            openAppFunction(appLink?.takeIf { it.scheme == "flipboard" }?.toString())
        } else {
            branchHelper.store(properties)
            openAppFunction(branchHelper.getAppLink())
            updateDeepLinkProperties(properties.remoteId, properties.referringLink)
        }
    }

    fun initBranch(
        activity: Activity,
        branchSetupCompleteListener: (BranchProperties?) -> Unit,
    ) {
        // applyProperties runs before the completion listener, so the app is opened before the
        // caller finishes.
        branchRepository.startSession(activity) {
            applyProperties(it, activity.intent.data)
            branchSetupCompleteListener(it)
        }
    }
}
