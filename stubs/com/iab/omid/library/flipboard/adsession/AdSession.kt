// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession

import android.view.View
import com.iab.omid.library.flipboard.Omid
import java.util.UUID

/** Keeps the session's lifecycle locally: registered view, started and finished flags, events. */
class AdSession private constructor(
    val configuration: AdSessionConfiguration,
    val context: AdSessionContext
) {
    val adSessionId: String = UUID.randomUUID().toString()
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set
    internal val events = mutableListOf<String>()

    fun registerAdView(view: View?) {
        if (isFinished) return
        adView = view
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        events.add("sessionStart")
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        adView = null
        events.add("sessionFinish")
    }

    /**
     * The OM SDK's AdSession has no such method; in this stub MediaEvents records onto the session
     * through it.
     */
    fun recordMedia(event: String) = record(event)

    internal fun record(event: String) {
        check(!isFinished) { "AdSession is finished" }
        events.add(event)
    }

    companion object {
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext): AdSession {
            check(Omid.isActive()) { "Method called before OM SDK activation" }
            return AdSession(configuration, context)
        }
    }
}
