/*
 * Handles Branch deep links. It stores the referring link as the shared manager's current section
 * and referrer, then submits an enter usage event that describes the link.
 */
package app.ads2

import app.ads2.AccountState as AppUserState
import com.flipboard.branch.BranchDeepLinkListener
import com.flipboard.data.models.BranchProperties
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object BranchDeepLinkHandler : BranchDeepLinkListener {
    override fun onDeepLink(branchProperties: BranchProperties) {
        FlipboardManager.instance.currentSectionName = "branch_deep_link"
        FlipboardManager.instance.currentReferrer = branchProperties.referringLink
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.branch_deep_link)
        // The method field separates new users from existing ones, as
        // AppUserState.isExistingUser() reports.
        event.set(
            UsageEvent.CommonEventData.method,
            if (!AppUserState.isExistingUser()) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user
        )
        event.set(UsageEvent.CommonEventData.url, branchProperties.referringLink)
        event.set(UsageEvent.CommonEventData.section_id, branchProperties.remoteId)
        event.submit()
    }

    /**
     * Returns the same string as the section name set in onDeepLink.
     */
    override fun getKey(): String = "branch_deep_link"
}
