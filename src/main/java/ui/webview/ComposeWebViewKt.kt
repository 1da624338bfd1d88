package ui.webview

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Compose WebView
 */
@Composable
fun ComposeWebView(
    urlToLoad: String,
    modifier: Modifier = Modifier,
    onWebViewCreated: ((WebView) -> Unit)? = null,
    onPageStarted: ((String?) -> Unit)? = null,
    onPageFinished: ((String?) -> Unit)? = null
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).also { webView ->
                onWebViewCreated?.invoke(webView)

                webView.settings.apply {
                    // Scripts, popups and zoom are on; zoom buttons stay hidden, leaving pinch
                    // zoom only.
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    builtInZoomControls = true
                    setSupportZoom(true)
                    displayZoomControls = false
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportMultipleWindows(true)
                }
                webView.webViewClient = PageEventClient(onPageStarted, onPageFinished)
            }
        },
        update = { it.loadUrl(urlToLoad) }
    )
}
