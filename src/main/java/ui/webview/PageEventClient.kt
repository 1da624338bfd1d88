/*
 * Forwards page start and finish events to optional callbacks, passing only the URL, after
 * WebViewClient's own handling has run.
 */
package ui.webview

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Allows the host Compose Ui to observe page navigation events
 */
class PageEventClient(
    private val onPageStarted: ((String?) -> Unit)?,
    private val onPageFinished: ((String?) -> Unit)?
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // A null callback skips the report, and the URL passed on may be null.
        onPageFinished?.invoke(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onPageStarted?.invoke(url)
    }
}
