/*
 * Feature flags for ad formats; only the promoted collection defaults to off.
 */
package app.ads

class AdConfig(
    val enable300x250Ads: Boolean = true,
    val enable300x600Ads: Boolean = true,
    val enableFullPageAds: Boolean = true,
    val enablePromotedCollection: Boolean = false
)
