package com.flipboard.data.models

/**
 * [BranchProperties] from values read off accounts, where the service id and the user name may
 * be missing: a missing one is sent as an empty string, as the link service expects.
 */
@JvmName("branchPropertiesOf")
fun BranchProperties(
    remoteId: String,
    userFromSectionId: String?,
    userFromId: String,
    userName: String?,
    sectionTitle: String,
    userImageUrl: String?,
    referringLink: String,
    desktopUrl: String?,
): BranchProperties = BranchProperties(
    remoteId,
    userFromSectionId.orEmpty(),
    userFromId,
    userName.orEmpty(),
    sectionTitle,
    userImageUrl,
    referringLink,
    desktopUrl,
)
