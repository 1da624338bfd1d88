package com.flipboard.branch

/**
 * What the app hands the Branch deep link handling to: the listener of deep links.
 */
typealias BranchSdk = BranchDeepLinkListener
