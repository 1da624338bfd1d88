package com.flipboard.branch

import com.flipboard.data.models.BranchProperties
import uj.d_2

/**
 * Adds each property under a fixed key and returns the receiver so calls can chain.
 */
fun d_2.addBranchProperties(branchProperties: BranchProperties): d_2 {
    a("remote_id", branchProperties.remoteId)

    a("section_title", branchProperties.sectionTitle)

    a("from_user_name", branchProperties.userName)

    a("from_user_image", branchProperties.userImageUrl)

    a("from_user_id", branchProperties.userFromId)

    a("from_user", branchProperties.userFromSectionId)
    // The dollar sign is escaped so Kotlin reads it literally, not as a template.
    a("\$desktop_url", branchProperties.desktopUrl)
    return this
}
