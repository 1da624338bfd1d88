/*
 * Hosts one settings fragment in a plain FrameLayout and picks that fragment from a page name
 * carried in the launching intent. The companion builds that intent, and launch, clickPreference
 * and start all lead to it. The fragment is created from its class name through the fragment
 * factory, so each enum entry must name a fragment class that exists.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import res.R

/**
 * Hosts one settings screen: the preference fragment of the [PreferencePage] it was started with
 * (the main settings when none is given).
 */
class FLPreferenceActivity : FlipboardActivity() {

    /** The settings screens that can be opened directly, each by the fragment that draws it. */
    enum class PreferencePage(val fragmentClassName: String) {
        /**
         * Each entry holds a full fragment class name that is instantiated reflectively, so
         * renaming one of those classes means changing its string here too.
         */
        Main("app.settings.SettingsFragment2"),
        PushNotifications("app.settings.PushNotificationsFragment"),
        Widget("app.settings.WidgetSettingsFragment"),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container uses a fixed resource id, so the transaction can target it and a restored
        // fragment finds it again.
        val container = FrameLayout(this).apply { id = CONTAINER_ID }
        setContentView(container)
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // Names are compared exactly, so "Widget" picks the widget page while "widget", or a
            // missing extra, falls back to Main.
            val page = intent.getStringExtra(EXTRA_PAGE)
                ?.let { name -> PreferencePage.values().firstOrNull { it.name == name } }
                ?: PreferencePage.Main
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, page.fragmentClassName)
            // The page name also becomes the fragment's tag.
            supportFragmentManager.beginTransaction()
                .replace(CONTAINER_ID, fragment, page.name)
                .commit()
        }
    }

    /**
     * Returns the same name whichever page is shown.
     */
    override fun getScreenName(): String = "settings"

    companion object {
        /**
         * The extra holds the entry's name rather than its ordinal, and onCreate matches it back
         * to the enum.
         */
        private const val EXTRA_PAGE = "extra_preference_page"
        private val CONTAINER_ID = R.id.preference_container

        /** The intent that opens [page]. */
        @JvmStatic
        fun createIntent(context: Context, page: PreferencePage = PreferencePage.Main): Intent =
            Intent(context, FLPreferenceActivity::class.java).putExtra(EXTRA_PAGE, page.name)

        /** Opens the settings screen [page]. */
        @JvmStatic
        fun launch(context: Context, page: PreferencePage) {
            val intent = createIntent(context, page)
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the settings screen [page], as a tap on its entry in the settings would. */
        @JvmStatic
        fun clickPreference(context: Context, page: PreferencePage) = launch(context, page)

        /** Opens the main settings screen. */
        @JvmStatic
        fun start(context: Context) = launch(context, PreferencePage.Main)
    }
}
