/*
 * Ties one Open Measurement session to a single web view, created as soon as the tracker is built.
 */
package app.ads

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

/**
 * Measures an HTML (MRAID) ad shown in [webView]; the session is made when the tracker is.
 */
class WebViewAdSession(webView: WebView) : AdSessionTracker() {
    override val adSession: AdSession = OmidManager.createWebViewSession(webView)
}
