// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

import com.iab.omid.library.flipboard.adsession.media.VastProperties

class AdEvents private constructor(private val adSession: AdSession) {
    private var loadedSent = false
    private var impressionSent = false

    fun loaded() {
        check(!loadedSent) { "Loaded event can only be sent once" }
        loadedSent = true
        adSession.record("loaded")
    }

    fun loaded(vastProperties: VastProperties) {
        check(!loadedSent) { "Loaded event can only be sent once" }
        loadedSent = true
        adSession.record("loaded:$vastProperties")
    }

    fun impressionOccurred() {
        check(adSession.isStarted) { "AdSession is not started" }
        if (impressionSent) return
        impressionSent = true
        adSession.record("impression")
    }

    companion object {
        /**
         * A second AdEvents for one session is allowed in this stub, unlike the OM SDK, which
         * throws then.
         */
        @JvmStatic
        fun createAdEvents(adSession: AdSession): AdEvents = AdEvents(adSession)
    }
}
