/*
 * On an error, reports an ad event with the ad's unsafe-position metric, and does nothing when the
 * metrics or that value are null.
 */
package flipboard.gui.section

import flipboard.service.AdService

internal class AdPositionReporter(private val ad: AdService.AdHolder) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        val unsafePosition = ad.ad.metricValues?.ad_unsafe_position
        if (unsafePosition != null) {
            AdService.reportAdEvent(unsafePosition, ad.ad, false, false)
        }
    }
}
