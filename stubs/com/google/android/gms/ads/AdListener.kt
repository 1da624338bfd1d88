// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), an ad service that is not rebuilt here.
package com.google.android.gms.ads

/** Told what happens to an ad request and its ad; every callback does nothing unless overridden. */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}
