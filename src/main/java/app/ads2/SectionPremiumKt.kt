package app.ads2

import flipboard.service.Section

val Section.isPremium: Boolean get() = remoteId.isPremium()
/**
 * Case-sensitive substring match anywhere in the remote id.
 */
fun String.isPremium(): Boolean = contains("thanks") || contains("auth/thanks")
