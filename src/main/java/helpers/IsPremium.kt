package helpers

import flipboard.service.Section

/**
 * Whether [section] is a premium (paid, "thanks") section, judged by its remote id.
 */
fun isPremium(section: Section): Boolean = section.remoteId.contains("thanks")

/** Whether this is a premium (paid, "thanks") section, judged by its remote id. */
@JvmName("isPremiumSection")
fun Section.isPremium(): Boolean = isPremium(this)
