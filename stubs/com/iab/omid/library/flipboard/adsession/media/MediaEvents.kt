// Stand-in for the IAB Open Measurement SDK (com.iab.omid.library.flipboard), an ad-measurement service that is not rebuilt here.
package com.iab.omid.library.flipboard.adsession.media

import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.Owner

/** Media events of a session whose media-events owner is native, recorded on the session. */
class MediaEvents private constructor(private val adSession: AdSession) {
    var playerState: PlayerState = PlayerState.NORMAL
        private set

    fun start(duration: Float, mediaPlayerVolume: Float) {
        require(duration > 0) { "Invalid Media duration" }
        require(mediaPlayerVolume in 0f..1f) { "Invalid Media volume" }
        send("start:$duration:$mediaPlayerVolume")
    }

    fun firstQuartile() = send("firstQuartile")
    fun midpoint() = send("midpoint")
    fun thirdQuartile() = send("thirdQuartile")
    fun complete() = send("complete")
    fun pause() = send("pause")
    fun resume() = send("resume")

    fun playerStateChange(state: PlayerState) {
        playerState = state
        send("playerStateChange:$state")
    }

    private fun send(event: String) {
        adSession.recordMedia(event)
    }

    companion object {
        /**
         * A second MediaEvents per session or a finished session is not refused in this stub,
         * unlike the OM SDK.
         */
        @JvmStatic
        fun createMediaEvents(adSession: AdSession): MediaEvents {
            check(adSession.configuration.mediaEventsOwner == Owner.NATIVE) { "Cannot create MediaEvents for JavaScript AdSession" }
            check(!adSession.isStarted) { "AdSession is started" }
            return MediaEvents(adSession)
        }
    }
}
