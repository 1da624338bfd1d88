/*
 * Shows one fragment chosen by an integer type under a toolbar. createIntent packs the title, the
 * type, the origin and the display flags into extras; onCreate reads them back, sets up the
 * layout, toolbar and full-screen mode, and adds the fragment only on first creation. An unknown
 * type, or a privacy partners address that cannot be resolved, yields no fragment and closes the
 * screen. getScreenName is derived from the type, so every name alias inherited from
 * FlipboardActivity reports it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ConfigSetting
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import res.R.id as IdRes
import res.R.layout as LayoutRes

/**
 * A screen with a toolbar titled as asked that shows one of a few plain fragments: the
 * open-source licences, the privacy partners page or the log of the app's HTTP requests.
 */
class GenericFragmentActivity : FlipboardActivity() {

    /**
     * -1 matches no type: the screen name falls back to "generic_fragment" and createFragment
     * returns null.
     */
    private var fragmentType: Int = -1

    override fun getScreenName(): String = when (fragmentType) {
        FRAGMENT_TYPE_LICENSES -> "licenses"
        FRAGMENT_TYPE_PRIVACY_PARTNERS -> "privacy_partners"
        FRAGMENT_TYPE_REQUEST_LOGS -> "request_logs"
        else -> "generic_fragment"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything else so that getScreenName already reports the right name.
        fragmentType = intent.getIntExtra(EXTRA_FRAGMENT_TYPE, -1)
        // Uses the "extra_nav_from" key, which FlipboardActivity.getNavFrom also reads as its
        // second choice.
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"

        setContentView(LayoutRes.generic_activity_with_toolbar)
        val toolbar = findViewById<FLToolbar>(IdRes.toolbar)
        // Makes the layout's toolbar the screen's toolbar and, when the screen is not its task's
        // root, adds the Up button.
        setToolbar(toolbar)
        // A missing or empty title leaves whatever title the toolbar already has.
        intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotEmpty() }?.let(toolbar::setTitle)
        // Example: flags 1 gives 1 and 1 = 1, which is non-zero, so the screen goes full screen;
        // flags 0 or 2 give 0 and it does not.
        isFullscreen = (intent.getIntExtra(EXTRA_DISPLAY_FLAGS, 0) and DISPLAY_FLAG_FULLSCREEN) != 0

        // After a recreation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            val fragment = createFragment(fragmentType, navFrom)
            if (fragment == null) {
                // Nothing to show, so the screen closes, and return skips the fragment
                // transaction.
                finish()
                return
            }
            supportFragmentManager.beginTransaction()
                .replace(IdRes.generic_activity_container, fragment)
                .commit()
        }
    }

    private fun createFragment(type: Int, navFrom: String): Fragment? = when (type) {
        FRAGMENT_TYPE_LICENSES -> LicensesFragment.newInstance()
        FRAGMENT_TYPE_PRIVACY_PARTNERS -> {
            val setting: ConfigSetting = ConfigSettingStore.getSetting()
            // resolveUrl may give null; then no fragment is made and onCreate finishes the screen.
            FlipboardManager.instance.resolveUrl(setting.privacyPartnersURLString)
                ?.let { FLWebViewFragment.newInstance(it, navFrom) }
        }
        FRAGMENT_TYPE_REQUEST_LOGS -> RequestLogsFragment()
        else -> null
    }

    companion object {
        const val FRAGMENT_TYPE_LICENSES = 0
        const val FRAGMENT_TYPE_PRIVACY_PARTNERS = 2
        const val FRAGMENT_TYPE_REQUEST_LOGS = 3

        /** A display flag: the screen hides the system bars. */
        const val DISPLAY_FLAG_FULLSCREEN = 1

        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_FRAGMENT_TYPE = "extra_fragment_type"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_DISPLAY_FLAGS = "extra_display_flags"

        /**
         * The intent of the screen titled [title] that shows the fragment of [fragmentType]
         * (a FRAGMENT_TYPE_ value), opened from [navFrom]; [displayFlags] are DISPLAY_FLAG_ values.
         */
        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, title: String?, fragmentType: Int, navFrom: String, displayFlags: Int = 0): Intent =
            Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_DISPLAY_FLAGS, displayFlags)
    }
}
