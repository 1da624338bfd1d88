/*
 * Builds the about screen in code inside a generic toolbar layout: a vertical column with the app
 * title, a version and build line, and three tappable rows. The two policy rows open URLs that
 * come from the config setting and are resolved by FlipboardManager. The licences row starts a
 * GenericFragmentActivity with the licences fragment type. Every way out is tagged "about", and
 * the column sits in a ScrollView so it scrolls on short screens.
 */
package flipboard.activities

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ads2.Navigator
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import res.R.id as IdRes
import res.R.layout as LayoutRes
import res.R.string as Strings

/**
 * The about screen: the app's name, version and build, and the ways to its terms of use, privacy
 * policy and open-source licences.
 */
class AboutActivity : FlipboardActivity() {

    override fun getScreenName(): String = "about"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.generic_activity_with_toolbar)
        val toolbar = findViewById<FLToolbar>(IdRes.toolbar)
        setToolbar(toolbar)
        toolbar.setTitle(Strings.settings_about_title)

        // 16dp in pixels, e.g. 32 px at density 2.0; it is the column's padding, the version
        // line's bottom gap and each link row's vertical padding.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(this).apply {
            setText(Strings.flipboard_app_title)
            textSize = 22f
            gravity = Gravity.CENTER_HORIZONTAL
        })
        content.addView(TextView(this).apply {
            text = getString(
                Strings.settings_about_version_format,
                FlipboardManager.instance.versionName,
                FlipboardManager.instance.buildNumber
            )
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, 0, 0, padding)
        })

        // Read once when the screen is built, so the click handlers use this snapshot's URLs
        // rather than a fresh read.
        val setting = ConfigSettingStore.getSetting()
        content.addView(link(Strings.terms_of_use, padding) {
            Navigator.openUrl(this, getString(Strings.terms_of_use), FlipboardManager.instance.resolveUrl(setting.termsOfUseURLString), "about")
        })
        content.addView(link(Strings.settings_privacy_policy_title, padding) {
            Navigator.openUrl(this, getString(Strings.settings_privacy_policy_title), FlipboardManager.instance.resolveUrl(setting.privacyPolicyURLString), "about")
        })
        content.addView(link(Strings.settings_about_licenses, padding) {
            startActivity(
                GenericFragmentActivity.createIntent(
                    this,
                    getString(Strings.settings_about_licenses),
                    GenericFragmentActivity.FRAGMENT_TYPE_LICENSES,
                    "about"
                )
            )
        })

        // A ScrollView holds a single child, so the whole column goes into it, and the ScrollView
        // goes into the layout's container.
        findViewById<ViewGroup>(IdRes.generic_activity_container).addView(ScrollView(this).apply { addView(content) })
    }

    /** A tappable row titled [titleRes] that runs [onClick]. */
    private fun link(titleRes: Int, padding: Int, onClick: () -> Unit): TextView = TextView(this).apply {
        setText(titleRes)
        textSize = 16f
        setPadding(0, padding, 0, padding)
        // Clickable and focusable so the row can be tapped and also reached by keyboard or
        // accessibility navigation.
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }
}
