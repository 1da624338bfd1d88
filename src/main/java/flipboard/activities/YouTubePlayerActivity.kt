/*
 * Checks the video id, then fills the screen with a black WebView that loads YouTube's embed
 * address for that id with autoplay and inline playback turned on. JavaScript is enabled and the
 * user-gesture rule for media is lifted so the embed can start by itself. The WebView is paused,
 * resumed and destroyed along with the activity.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Plays a YouTube video ("youtube_video_id") in YouTube's embedded web player, full screen.
 */
class YouTubePlayerActivity : FlipboardActivity() {

    private var webView: WebView? = null

    override fun getUsageName(): String = "youtube_player"

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra("youtube_video_id")
        // A missing or blank id closes the screen before any view exists, leaving webView null;
        // this is why the lifecycle methods use safe calls.
        if (videoId.isNullOrBlank()) {
            finish()
            return
        }
        val view = WebView(this)
        view.setBackgroundColor(Color.BLACK)
        view.settings.javaScriptEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webChromeClient = WebChromeClient()
        view.webViewClient = WebViewClient()
        setContentView(view)
        webView = view
        // appendPath adds the id as one encoded path segment; for example, id abc gives
        // .../embed/abc?autoplay=1&playsinline=1.
        val embedUrl = Uri.parse("https://www.youtube.com/embed/").buildUpon()
            .appendPath(videoId)
            .appendQueryParameter("autoplay", "1")
            .appendQueryParameter("playsinline", "1")
            .build()
        view.loadUrl(embedUrl.toString())
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onDestroy() {
        webView?.destroy()
        // Cleared so that no later call reaches the destroyed view.
        webView = null
        super.onDestroy()
    }
}
