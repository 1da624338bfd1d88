/*
 * Turns on WebView settings when each instance is built: page scripts run, DOM storage is kept and
 * pages are fitted to the view's width.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web view: scripts and page storage on, pages scaled to fit the view.
 */
class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(context, attrs, defStyleAttr) {

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // A wide viewport with overview mode lays pages out at their own width and zooms out to
        // fit them.
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = true
        // Pinch zoom stays on, while the on-screen zoom buttons are hidden.
        settings.displayZoomControls = false
    }

    companion object {
        /** URL schemes that other apps handle (stores, phone, maps...), never loaded in the view. */
        @JvmField
        val EXTERNAL_SCHEMES: Set<String?> = setOf("market", "intent", "tel", "sms", "smsto", "geo", "whatsapp", "fb", "twitter")
    }
}
