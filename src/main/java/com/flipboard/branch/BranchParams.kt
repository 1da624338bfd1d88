/*
 * Adds the fields of a BranchProperties to Branch LinkProperties as control parameters, so a
 * generated link carries the sharing user and section details, and returns the same mutated
 * receiver for chaining.
 */
package com.flipboard.branch

import com.flipboard.data.models.BranchProperties
import io.branch.referral.util.LinkProperties

fun LinkProperties.addBranchProperties(branchProperties: BranchProperties): LinkProperties {
    addControlParameter("remote_id", branchProperties.remoteId)

    addControlParameter("section_title", branchProperties.sectionTitle)

    addControlParameter("from_user_name", branchProperties.userName)

    addControlParameter("from_user_image", branchProperties.userImageUrl)

    addControlParameter("from_user_id", branchProperties.userFromId)

    addControlParameter("from_user", branchProperties.userFromSectionId)
    // The backslash keeps the dollar sign literal, so the key is "$desktop_url" and not a Kotlin
    // string template.
    addControlParameter("\$desktop_url", branchProperties.desktopUrl)
    return this
}
