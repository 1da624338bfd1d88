/*
 * Sets the ad as the paginator's pending ad before asking the paginator to place a native ad.
 */
package flipboard.gui.section

import flipboard.service.AdService

internal class RefreshAfterLoadAction(private val paginator: AdPaginator, private val ad: AdService.AdHolder) : () -> Unit {
    override fun invoke() {
        AdPaginator.setPendingAd(paginator, ad)
        AdPaginator.placeNativeAdFor(paginator)
    }
}
