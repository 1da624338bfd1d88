/*
 * Wraps an Open Measurement ad session so callers can start it, report impressions and finish it
 * without handling errors. Each call catches any exception, passes it to OmidManager.logger and
 * returns null instead of Unit. Subclasses supply the session, and the ad events object is built
 * lazily from it on first use.
 */
package app.ads

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

sealed class AdSessionTracker {
    companion object {
        /**
         * A tracker for the HTML ad shown in [webView]; null when measurement is off or the
         * session can't be made (the error is logged).
         */
        @JvmStatic
        fun create(webView: android.webkit.WebView): AdSessionTracker? = try {
            if (OmidManager.isActive) WebViewAdSession(webView) else null
        } catch (e: Exception) {
            OmidManager.logger(e, null)
            null
        }
    }

    protected var loaded = false
    abstract val adSession: AdSession
    protected val adEvents: AdEvents by lazy {
        AdEvents.createAdEvents(adSession)
    }
    open fun finishSession(): Unit? = try {
        adSession.finish()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun startSession(): Unit? = try {
        adSession.start()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }

    fun trackImpression(): Unit? = try {
        // The loaded event is sent only once, before the first impression. Later impressions skip
        // it.
        if (!loaded) {
            adEvents.loaded()
            loaded = true
        }
        adEvents.impressionOccurred()
    } catch (e: Exception) {
        OmidManager.logger(e, null)
        null
    }
}
