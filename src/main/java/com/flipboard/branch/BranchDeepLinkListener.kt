/*
 * Callback for Branch deep links. BranchHelper.applyProperties stores the link, then calls
 * onDeepLink on each listener in list order.
 */
package com.flipboard.branch

import com.flipboard.data.models.BranchProperties

/**
 * Told when the app has been opened through a Branch deep link, with the properties the link
 * carried.
 */
interface BranchDeepLinkListener {
    /** Tells listeners apart; also the name the app gives such a visit in its usage events. */
    fun getKey(): String

    fun onDeepLink(branchProperties: BranchProperties)
}
