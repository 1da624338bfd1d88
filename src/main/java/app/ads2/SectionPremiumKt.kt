package app.ads2

import flipboard.service.Section

val Section.isPremium: Boolean get() = remoteId.isPremium()

/** Same as the [isPremium] property, for callers that ask by function. */
@JvmName("isPremiumSection")
fun Section.isPremium(): Boolean = isPremium

/**
 * Case-sensitive substring match anywhere in the remote id.
 */
fun String.isPremium(): Boolean = contains("thanks") || contains("auth/thanks")
