/*
 * Ties an Open Measurement native session to an ad view, building it through
 * OmidManager.createNativeSession with the caller's verification scripts. Construction can throw,
 * so callers go through the companion factories. These return null when measurement is off or when
 * creation fails, after logging the error. MediaAdSession extends this class for video.
 */
package app.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.AdSession
import flipboard.model.VendorVerification
import java.net.MalformedURLException

open class VerifiedNativeAdSession
@Throws(MalformedURLException::class)
constructor(
    nativeAdView: View,
    adContext: Context,
    scripts: List<VendorVerification>,
    isVideo: Boolean
) : AdSessionTracker() {
    // Built while the object is constructed, so an invalid verification URL throws
    // MalformedURLException out of the constructor.
    override val adSession: AdSession = OmidManager.createNativeSession(nativeAdView, adContext, scripts, isVideo)

    /** Starts the measurement session (the same as [startSession]). */
    fun start() = startSession()

    /** Ends the measurement session (the same as [finishSession]). */
    fun finish() = finishSession()

    companion object {
        /** A verification session for the native (non-video) ad shown in [view] (see [createSession]). */
        fun sessionForView(view: View, context: Context, scripts: List<VendorVerification>): VerifiedNativeAdSession? =
            createSession(view, context, scripts, false)

        /** The same as [createSession]. */
        fun create(
            nativeAdView: View, adContext: Context, scripts: List<VendorVerification>,
            isVideo: Boolean = false
        ): VerifiedNativeAdSession? = createSession(nativeAdView, adContext, scripts, isVideo)

        fun createSession(
            nativeAdView: View, adContext: Context, scripts: List<VendorVerification>,
            isVideo: Boolean = false
        ): VerifiedNativeAdSession? = try {
            // Any exception from construction is logged and turned into null. A null result can
            // therefore mean either that measurement is off or that session creation failed.
            if (OmidManager.isActive) VerifiedNativeAdSession(
                nativeAdView,
                adContext,
                scripts,
                isVideo
            ) else null
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }
}
