/*
 * Reports video playback to Open Measurement for a native video ad. The session is built as a
 * video native session, and each playback step (start, quartiles, midpoint, pause, resume,
 * completion, player size) maps to one media event. As in the base tracker, each method logs an
 * exception through OmidManager.logger and returns null. After finishSession the media events are
 * dropped, so later playback calls send nothing.
 */
package app.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification
import java.net.MalformedURLException

class MediaAdSession
@Throws(MalformedURLException::class)
private constructor(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>) :
    VerifiedNativeAdSession(nativeAdView, adContext, scripts, true) {
    // Created from the session while the object is constructed. If this throws, the constructor
    // throws too, and createSession catches the exception and logs it.
    private var mediaEvents: MediaEvents? = MediaEvents.createMediaEvents(adSession)

    override fun finishSession(): Unit? = try {
        // Cleared before the session finishes, so any playback call made afterwards hits the null
        // check and sends nothing.
        mediaEvents = null
        super.finishSession()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun completeMedia(): Unit? = try {
        mediaEvents?.complete()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun reportFirstQuartile(): Unit? = try {
        mediaEvents?.firstQuartile()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun loadMedia(autoPlay: Boolean): Unit? = try {
        // Shares the loaded flag with trackImpression, so whichever of the two runs first sends
        // the loaded event. Here the event carries non-skippable, standalone VAST properties with
        // the given autoplay flag.
        if (!loaded) {
            adEvents.loaded(VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE))
            loaded = true
        }
        // Returns Unit explicitly so that success can be told apart from the null returned on
        // failure.
        Unit
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun reportMidpoint(): Unit? = try {
        mediaEvents?.midpoint()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun pauseMedia(): Unit? = try {
        mediaEvents?.pause()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun collapseMedia(): Unit? = try {
        mediaEvents?.playerStateChange(PlayerState.COLLAPSED)
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun expandMedia(): Unit? = try {
        mediaEvents?.playerStateChange(PlayerState.EXPANDED)
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun resumeMedia(): Unit? = try {
        mediaEvents?.resume()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun startMedia(duration: Float, volume: Float): Unit? = try {
        mediaEvents?.start(
            duration, volume
        )
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun reportThirdQuartile(): Unit? = try {
        mediaEvents?.thirdQuartile()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    companion object {
        fun createSession(
            nativeAdView: View, adContext: Context, scripts: List<VendorVerification>
        ): MediaAdSession? = try {
            if (OmidManager.isActive) MediaAdSession(nativeAdView, adContext, scripts) else null
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }
}
