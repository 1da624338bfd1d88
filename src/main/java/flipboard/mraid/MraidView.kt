/*
 * load builds an HTML page whose head defines window.mraid before the creative's markup, then
 * loads it into the web view. Calls from the creative's mraid object reach Bridge through the
 * JavaScript interface and are posted to the main thread. There they move the state (loading to
 * default, then to expanded or hidden) or invoke the handlers the host set. State flows back into
 * the page through scripts such as mraid._setState and mraid._fire. The loaded flag makes
 * readiness fire once per load.
 */
package flipboard.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Shows an MRAID ad creative (HTML and script) in a web view and gives it the `mraid` object of
 * the MRAID standard: its state ("loading", "default", "expanded", "hidden"), events ("ready",
 * "stateChange", "viewableChange", "error") and the actions open, expand, close and playVideo,
 * which the app carries out through the handlers set here. Links to "tel:" and "sms:" are handled
 * only when those features are supported ([setSupportedFeatures]).
 */
class MraidView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Native features a creative may ask for through `mraid.supports`. */
    enum class NativeFeature(val mraidName: String) {
        TEL("tel"),
        SMS("sms"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture"),
        INLINE_VIDEO("inlineVideo"),
    }

    /** The web view the creative runs in. */
    val webView: WebView = WebView(context)

    /**
     * Bridge methods are called on a WebView background thread; everything they trigger is posted
     * here, so state changes, handlers and web view calls all run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read twice: once when load builds the bridge script, which fixes mraid._features, and again
     * by handleOpen for each tel or sms link.
     */
    private var supportedFeatures: Set<NativeFeature> = emptySet()
    /**
     * Always one of the four STATE_ strings; setState mirrors it into mraid._state in the page.
     */
    private var state = STATE_LOADING
    /**
     * load sets it to false. The first onPageFinished after that sets it to true, and so does
     * reset. It keeps the ready event to one per load and decides whether feature and viewability
     * updates are pushed into the page.
     */
    private var loaded = false

    /**
     * All handlers are optional. Without one, a browser open is dropped, a tel or sms link fires
     * the creative's error event, and playVideo falls back to handleOpen.
     */
    private var onOpenBrowser: ((String) -> Unit)? = null
    private var onCallTel: ((String) -> Unit)? = null
    private var onSendSms: ((String) -> Unit)? = null
    private var onPlayVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null

    init {
        @SuppressLint("SetJavaScriptEnabled")
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Media in the creative starts only after a user gesture, not on its own.
        webView.settings.mediaPlaybackRequiresUserGesture = true
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // Exposes Bridge to the page as a window property named BRIDGE_NAME, which bridgeScript
        // reads; only its @JavascriptInterface methods can be called from script.
        webView.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                // Any navigation of the creative is a click-through; the creative stays as it is.
                handleOpen(request.url.toString())

            // Older Android versions call this String overload instead of the request one, so both
            // go to handleOpen.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleOpen(url)

            override fun onPageFinished(view: WebView, url: String?) {
                // onPageFinished can run more than once for one page, so the flag limits ready and
                // onLoaded to the first run. setState runs before the ready event, so a ready
                // listener that calls getState already sees default.
                if (!loaded) {
                    loaded = true
                    setState(STATE_DEFAULT)
                    evaluate("mraid._fire('ready');")
                    onLoaded?.invoke()
                }
            }
        }
        // The web view fills this frame and is its only child.
        addView(webView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Sets the user agent the creative is loaded with, from the web view's default one. */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        // Reads the current user agent before replacing it, so a second call applies the formatter
        // to the already formatted string.
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    /**
     * Before a load, the set goes into the bridge script; once the page has finished loading, it
     * is pushed into mraid._features. A change made while a page is still loading reaches the tel
     * and sms checks in handleOpen, but not mraid.supports, until the next load.
     */
    fun setSupportedFeatures(features: Set<NativeFeature>) {
        supportedFeatures = features
        if (loaded) {
            // For example, TEL and SMS produce mraid._features = ["tel","sms"];
            evaluate("mraid._features = ${featuresJson()};")
        }
    }

    /** Called with the URL the creative opens (`mraid.open`, or a link it follows). */
    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) {
        onOpenBrowser = handler
    }

    /** Called with a "tel:" URL the creative opens, when [NativeFeature.TEL] is supported. */
    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) {
        onCallTel = handler
    }

    /** Called with an "sms:" URL the creative opens, when [NativeFeature.SMS] is supported. */
    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) {
        onSendSms = handler
    }

    /** Called with the URL of a video the creative plays (`mraid.playVideo`). */
    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) {
        onPlayVideo = handler
    }

    /** Called once the creative has loaded and was told it is ready. */
    fun setMraidViewLoaded(handler: () -> Unit) {
        onLoaded = handler
    }

    /** Called when the creative expands (`mraid.expand`). */
    fun setMraidViewExpanded(handler: () -> Unit) {
        onExpanded = handler
    }

    /** Called when an expanded creative collapses again (`mraid.close`, or [close]). */
    fun setMraidViewClosed(handler: () -> Unit) {
        onClosed = handler
    }

    /**
     * Loads the creative [script] (its HTML, with its scripts) under the MRAID bridge. A
     * creative that embeds the Open Measurement SDK itself ([omSdkPreembedded]) is loaded with an
     * https origin, so the SDK's verification scripts it fetches load like on a web page.
     */
    fun load(script: String, omSdkPreembedded: Boolean) {
        // Clears readiness and state first, so the coming onPageFinished announces this creative
        // as ready.
        loaded = false
        state = STATE_LOADING
        // The bridge script sits in the head, so window.mraid exists before any script of the
        // creative in the body runs.
        val html = "<!DOCTYPE html><html><head>" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">" +
            "<style>body{margin:0;padding:0;}</style>" +
            "<script>" + bridgeScript() + "</script></head><body>" + script + "</body></html>"
        // With a null base URL the page loads as about:blank; the https base gives it a web origin
        // that relative and origin-bound requests resolve against.
        val baseUrl = if (omSdkPreembedded) "https://ad.flipboard.com/" else null
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    /** The same as [load]: shows the creative [script]. */
    fun loadScript(script: String, omSdkPreembedded: Boolean) = load(script, omSdkPreembedded)

    /**
     * Drops the loaded creative (an expanded one is collapsed first), so the view can show
     * another one or be released.
     */
    fun reset() {
        // Collapses first, so an expanded creative's onClosed handler still runs before the page
        // goes away.
        close()
        // Marked as loaded so the blank page that replaces the creative is not announced as one.
        loaded = true
        state = STATE_LOADING
        // Stops any pending load before the blank page replaces the creative.
        webView.stopLoading()
        webView.loadUrl("about:blank")
    }

    /** The back key while the creative is shown: an expanded creative collapses. */
    fun onBackPressed() = close()

    /** Pauses the creative (its timers and media), e.g. when its page is left. */
    fun pause() {
        // Pauses the web view, then tells a loaded creative it is no longer viewable, which fires
        // its viewableChange listeners with false.
        webView.onPause()
        if (loaded) {
            evaluate("mraid._setViewable(false);")
        }
    }

    /** Collapses an expanded creative, as `mraid.close` does; otherwise does nothing. */
    fun close() {
        // Only an expanded creative collapses, so onBackPressed and reset can call this in any
        // state and nothing happens outside expanded.
        if (state == STATE_EXPANDED) {
            setState(STATE_DEFAULT)
            onClosed?.invoke()
        }
    }

    /**
     * Expansion is allowed only from default; a loading, hidden or already expanded creative
     * ignores mraid.expand.
     */
    private fun expand() {
        if (state == STATE_DEFAULT) {
            setState(STATE_EXPANDED)
            onExpanded?.invoke()
        }
    }

    /**
     * mraid.close from the creative collapses an expanded creative and hides one in default;
     * loading and hidden stay as they are. The app's own close never hides.
     */
    private fun closeFromCreative() {
        when (state) {
            STATE_EXPANDED -> close()
            STATE_DEFAULT -> setState(STATE_HIDDEN)
        }
    }

    /** Hands [url] to the matching handler; true when one took it. */
    private fun handleOpen(url: String): Boolean {
        // Every branch returns true, so the web view never navigates by itself and the creative's
        // page stays loaded whatever the URL. For example, a tel: link while TEL is unsupported
        // fires the creative's error event with the action open and never reaches the browser
        // handler.
        return when {
            url.startsWith("tel:") -> {
                val handler = onCallTel
                // Copying the handler to a local lets the null check and the call use the same
                // value.
                if (NativeFeature.TEL in supportedFeatures && handler != null) handler(url) else fireError("tel not supported", "open")
                true
            }
            // Both sms: and smsto: links are checked against SMS and sent to the same handler.
            url.startsWith("sms:") || url.startsWith("smsto:") -> {
                val handler = onSendSms
                if (NativeFeature.SMS in supportedFeatures && handler != null) handler(url) else fireError("sms not supported", "open")
                true
            }
            else -> {
                // Any other scheme goes to onOpenBrowser; with no handler set, the URL is dropped
                // but still reported as handled.
                onOpenBrowser?.invoke(url)
                true
            }
        }
    }

    private fun setState(newState: String) {
        state = newState
        // JSONObject.quote turns the name into a quoted JS string literal, so the page receives a
        // string rather than a variable name.
        evaluate("mraid._setState(${JSONObject.quote(newState)});")
    }

    private fun fireError(message: String, action: String) {
        // Fires the creative's error listeners with the message and action as arguments, for
        // example 'tel not supported' and 'open'.
        evaluate("mraid._fire('error', ${JSONObject.quote(message)}, ${JSONObject.quote(action)});")
    }

    private fun evaluate(js: String) {
        // Runs the script with no result callback; evaluateJavascript has to be called on the main
        // thread, which is why Bridge posts its work.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Builds a JS array literal from the mraidName values: TEL and SMS give ["tel","sms"], and an
     * empty set gives [].
     */
    private fun featuresJson(): String =
        supportedFeatures.joinToString(",", "[", "]") { JSONObject.quote(it.mraidName) }

    /**
     * listeners maps each event name to its functions. _fire calls a copy of the list, so a
     * listener that removes itself does not make the next one be skipped, and it catches each
     * listener's exceptions so the rest still run. removeEventListener with no function clears
     * that event's listeners. open and playVideo pass String(url), so even a non-string argument
     * reaches the Kotlin String parameter as text. getVersion always answers 2.0 and
     * getPlacementType always answers inline.
     */
    private fun bridgeScript(): String = """
        (function(){
          var listeners = {};
          var bridge = window.$BRIDGE_NAME;
          var mraid = window.mraid = {
            _state: 'loading', _viewable: true, _features: ${featuresJson()},
            getVersion: function(){ return '2.0'; },
            getState: function(){ return mraid._state; },
            getPlacementType: function(){ return 'inline'; },
            isViewable: function(){ return mraid._viewable; },
            supports: function(f){ return mraid._features.indexOf(f) >= 0; },
            addEventListener: function(e, l){ (listeners[e] = listeners[e] || []).push(l); },
            removeEventListener: function(e, l){
              var a = listeners[e] || [];
              if (!l) { listeners[e] = []; return; }
              var i = a.indexOf(l); if (i >= 0) a.splice(i, 1);
            },
            open: function(url){ bridge.open(String(url)); },
            expand: function(){ bridge.expand(); },
            close: function(){ bridge.close(); },
            playVideo: function(url){ bridge.playVideo(String(url)); },
            useCustomClose: function(){},
            _fire: function(e){
              var args = Array.prototype.slice.call(arguments, 1);
              (listeners[e] || []).slice().forEach(function(l){ try { l.apply(null, args); } catch (x) {} });
            },
            _setState: function(s){ mraid._state = s; mraid._fire('stateChange', s); },
            _setViewable: function(v){ mraid._viewable = v; mraid._fire('viewableChange', v); }
          };
        })();
    """.trimIndent()

    /** The calls the creative's `mraid` object makes; they arrive off the main thread. */
    private inner class Bridge {
        // Each method only posts its work to the main handler and then returns.
        @JavascriptInterface
        fun open(url: String) {
            mainHandler.post { handleOpen(url) }
        }

        @JavascriptInterface
        fun expand() {
            mainHandler.post { this@MraidView.expand() }
        }

        @JavascriptInterface
        fun close() {
            // Goes through closeFromCreative rather than close, so the creative's own close can
            // also hide a creative in default.
            mainHandler.post { closeFromCreative() }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mainHandler.post {
                val handler = onPlayVideo
                // Without a video handler, the URL follows handleOpen's rules, so an ordinary web
                // URL goes to the browser handler.
                if (handler != null) handler(url) else handleOpen(url)
            }
        }
    }

    private companion object {
        /**
         * bridgeScript reads the window property under this same constant, so the name stays
         * consistent on both sides.
         */
        const val BRIDGE_NAME = "FlipboardMraidBridge"
        /**
         * These strings go straight into the page through setState, so they are also the values
         * mraid.getState returns.
         */
        const val STATE_LOADING = "loading"
        const val STATE_DEFAULT = "default"
        const val STATE_EXPANDED = "expanded"
        const val STATE_HIDDEN = "hidden"
    }
}
