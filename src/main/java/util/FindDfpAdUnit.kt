package util

import app.ads2.NativeAdHelper
import flipboard.model.AdHints
import flipboard.model.AdUnit

/** The Google Ad Manager unit among these ad hints; null when there is none. */
fun AdHints.findDfpAdUnit(): AdUnit? = NativeAdHelper.findDfpAdUnit(this)

/** Same as [AdHints.findDfpAdUnit], for callers that pass the hints in. */
@JvmName("findDfpAdUnitIn")
fun findDfpAdUnit(adHints: AdHints): AdUnit? = NativeAdHelper.findDfpAdUnit(adHints)
