/*
 * Shows the URL passed under "extra_url" in a web view with an animated progress bar, and logs
 * first-launch usage events when that URL matches the configured terms, privacy or account-help
 * address. onAttach sorts the URL into usageType, and onDetach reads the same value to send the
 * matching exit event. For the account-help page, onAttach also adds a one-shot observer to the
 * host activity's lifecycle that inserts a help button. onCreateView sets up a chrome client that
 * drives the progress bar and closes the activity, and a view client that passes external-scheme
 * and mailto links to other apps while loading everything else in place. newInstance builds the
 * argument bundle that both onAttach and onCreateView read.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import common.showAccountHelp
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.ConfigSettingStore
import flipboard.toolbox.usage.UsageEvent
import res.R
import util.BrowserLauncher

class FLWebViewFragment constructor() : LifecycleFragment() {

    /**
     * Set once in onAttach and read again in onDetach; null means no usage events are sent and no
     * help button is added.
     */
    private var usageType: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing URL falls back to an empty string here, unlike onCreateView, where
        // requireNotNull throws.
        val url = requireArguments().getString("extra_url") ?: ""
        // The first matching branch wins. Terms and privacy need an exact match, but account help
        // only needs the configured address as a substring, so that address with an added query
        // such as "?x=1" still gives "forget_username_pwd".
        usageType = when {
            url == ConfigSettingStore.getSetting().termsOfUseURLString -> "tos"
            url == ConfigSettingStore.getSetting().privacyPolicyURLString -> "privacy_policy"
            url.contains(ConfigSettingStore.getSetting().accountHelpURLString) -> "forget_username_pwd"
            else -> null
        }

        // Inside run, this is the usage type string, so the enter event carries "tos",
        // "privacy_policy" or "forget_username_pwd".
        usageType?.run {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, this)
                .submit()
        }


        if (usageType == "forget_username_pwd") {
            val host = this.activity
            host?.let {
                val lifecycle = host.lifecycle
                // A lifecycle replays ON_CREATE to an observer added after the host is already
                // created, so the button is still inserted when the activity exists before this
                // fragment attaches.
                lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onCreate(lifecycleOwner: LifecycleOwner) {
                        // If there is no host activity or container, nothing is added, but the
                        // observer still removes itself below.
                        hostActivity?.contentContainer?.run {
                            // Inflated with attachToRoot false so the typed TextView is returned
                            // and can be set up before addView attaches it.
                            val helpButton = LayoutInflater.from(context).inflate(R.layout.account_help_button, this, false) as TextView
                            helpButton.setText(R.string.cant_reset_password_label)
                            helpButton.setOnClickListener { view -> openHelp(this@FLWebViewFragment, view) }
                            addView(helpButton)
                        }
                        // Removing itself after the first callback keeps the observer, and the
                        // fragment it captures, off the activity lifecycle.
                        lifecycleOwner.lifecycle.removeObserver(this)
                    }

                    private fun openHelp(fragment: FLWebViewFragment, view: View) {
                        // If the fragment has been detached, activity is null and the click does
                        // nothing.
                        fragment.activity?.run { showAccountHelp(this, "detail") }
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_web_view, container, false)

        val progressBar = root.findViewById<ProgressBar>(R.id.progress_bar)
        val webView = root.findViewById<FLWebView>(R.id.web_view)
        webView.webChromeClient = ProgressChromeClient(progressBar, this)
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // A failed load resets the bar to empty instead of leaving a partial fill.
                progressBar.progress = 0
            }

            // Both overloads send the URL through handleUri, so link handling is the same
            // whichever callback the platform uses.
            @Suppress("deprecation")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return if (handleUri(view.context, Uri.parse(url))) {
                    // when handled, return true to indicate that we are handling the URL
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return if (handleUri(view.context, request.getUrl())) {
                    // when handled, return true to indicate that we are handling the URL
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }

        // Throws IllegalArgumentException when the fragment was created without an "extra_url"
        // argument.
        webView.loadUrl(requireNotNull(arguments?.getString("extra_url")))

        return root
    }

    class ProgressChromeClient(
        private val progressBar: ProgressBar,
        private val fragment: FLWebViewFragment
    ) : BaseWebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            // Each progress callback starts a new 100 ms animation from the bar's current value to
            // the reported one, so jumps such as 10 to 70 appear smooth.
            val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(animationListener)
            animator.start()
        }

        override fun onCloseWindow(window: WebView) {
            // When the page asks to close its window, the host activity finishes.
            fragment.activity?.finish()
        }

        /**
         * Declared after the methods, but it is initialized during construction, before the web
         * view can call onProgressChanged.
         */
        private val animationListener = ProgressAnimatorListener(progressBar)

        class ProgressAnimatorListener(private val progressBar: ProgressBar) : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only an animation that ends at 100 clears the bar. For example, 60 to 100 ends
                // and resets to 0, while an animation ending at 60 leaves the bar at 60.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    override fun onDetach() {
        // Same type string as the enter event from onAttach, so each enter has a matching exit.
        usageType?.run {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, this)
                .submit()
        }
        super.onDetach()
    }


    /**
     * Returns true when the URI is handed to another app instead of being loaded in the WebView.
     */
    private fun handleUri(context: Context, uri: Uri): Boolean {
        var handled = false
        val scheme = uri.scheme
        // The external-scheme check runs before the mailto check. Any other scheme, including a
        // null one, returns false, so the WebView loads the link.
        if (FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
            // open in the default browser
            BrowserLauncher.openInBrowser(context, uri)
            handled = true
        } else if ("mailto" == scheme) {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/html"
            intent.data = uri
            context.startActivity(intent)
            handled = true
        }
        return handled
    }

    companion object {
        @JvmStatic
        fun newInstance(url: String, navFrom: String): FLWebViewFragment {
            // The URL goes under the same "extra_url" key that onAttach and onCreateView read.
            val fragment = FLWebViewFragment()
            val args = Bundle()
            args.putString("extra_url", url)
            args.putString("extra_nav_from", navFrom)
            fragment.arguments = args
            return fragment
        }
    }
}
