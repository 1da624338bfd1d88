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
                    // Scripts, popups and zoom are on, and popups and new-window links open in this
                    // view; zoom buttons stay hidden, leaving pinch zoom only.
                    javaScriptEnabled = true
                    javaScriptCanOpenWindowsAutomatically = true
                    builtInZoomControls = true
                    setSupportZoom(true)
                    displayZoomControls = false
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportMultipleWindows(false)
                }
                webView.webViewClient = PageEventClient(onPageStarted, onPageFinished)
            }
        },
        update = { it.loadUrl(urlToLoad) }
    )
}

/**
 * A WebView that loads [url] and reports where it is: [onUrlChange] with each page's URL as it
 * starts loading, and [onTitleChange] with the page's URL when its title arrives (this also
 * catches in-page navigations). An unknown URL is reported as "".
 */
@Composable
fun ComposeWebView(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlChange: (String) -> Unit,
    onTitleChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).also { webView ->
                onWebViewCreated(webView)
                webView.settings.apply {
                    javaScriptEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                webView.webViewClient = PageEventClient({ pageUrl -> onUrlChange(pageUrl ?: "") }, null)
                webView.webChromeClient = object : android.webkit.WebChromeClient() {
                    override fun onReceivedTitle(view: WebView, title: String?) {
                        onTitleChange(view.url ?: "")
                    }
                }
            }
        },
        update = { if (it.url != url) it.loadUrl(url) }
    )
}
