// Stand-in for Google Ad Manager's OnAdManagerAdViewLoadedListener (com.google.android.gms.ads.formats), an ad service that is not rebuilt here.
package com.google.android.gms.ads.formats

import com.google.android.gms.ads.admanager.AdManagerAdView

/** Receives a banner ad loaded through an AdLoader. */
fun interface OnAdManagerAdViewLoadedListener {
    fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView)
}
