/*
 * Wraps one measurement session of a web view ad so that the session starts and records its
 * impression at most once.
 */
package viewability

import android.webkit.WebView
import app.ads.OmidManager
import com.iab.omid.library.flipboard.adsession.AdEvents

/**
 * An Open Measurement session of an ad shown in a web view: it starts when the ad's impression
 * is recorded and finishes once the ad has been viewed.
 */
class AdSession private constructor(private val session: com.iab.omid.library.flipboard.adsession.AdSession) {

    /**
     * Guards startSession, so repeated calls neither restart the session nor record a second
     * impression.
     */
    private var started = false

    /** Starts measuring and records the impression; later calls do nothing. */
    fun startSession() {
        if (started) {
            return
        }
        started = true
        session.start()
        // The impression is recorded right after start, on the same session.
        AdEvents.createAdEvents(session).impressionOccurred()
    }

    /** Ends the measurement. */
    fun finishSession() {
        session.finish()
    }

    /**
     * create is the only way to get an instance, since the constructor is private.
     */
    companion object {
        /** A session measuring the ad shown in [webView]. */
        @JvmStatic
        fun create(webView: WebView): AdSession = AdSession(OmidManager.createWebViewSession(webView))
    }
}
