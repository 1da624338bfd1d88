/*
 * Tests the settings screens and the screens around them against one server that the whole class
 * shares. start runs before the first test and stop after the last, so anything a test changes on
 * that server, such as the chosen edition, stays for the tests after it. Each test points the app
 * at the server through pointAt, then opens a screen and taps rows by their text. Dialogs are read
 * through ShadowDialog and started screens through the shadow's nextStartedActivity.
 * DataUsageJobsTest starts and stops its own server within its single test.
 */
package jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.AboutActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.jira.ReportIssueActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.widget.FlipboardWidgetMedium
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FlapServer
import java.io.File

/**
 * The settings screens and the jobs around them (push settings, widget, TV, prompts, issue
 * reports), run as a user runs them: from the screen the system opens, tapping the app's own rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp") // a tall screen, so each settings list shows all its rows at once
class SettingsJobsTest {

    companion object {
        /**
         * Set once by start and shared by every test in the class.
         */
        private lateinit var server: FlapServer

        @JvmStatic @BeforeClass
        fun start() { server = AppRun.startServer() }

        @JvmStatic @AfterClass
        fun stop() { server.stop() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the settings root as the toolbar's settings button does. */
    private fun openSettings(): FLPreferenceActivity {
        // The pointing is repeated on each call, because Robolectric gives each test a new
        // application while the server stays the same.
        AppRun.pointAt(server)
        val screen = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(app))
        // This wait's result is ignored; callers learn from their own assertions whether the root
        // loaded.
        AppRun.waitFor { "Display" in AppRun.texts(screen) }
        return screen
    }



    /** The texts of the dialogs showing now. */
    private fun dialogTexts(): List<String> = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { d -> d.window?.decorView?.let { AppRun.texts(it) } ?: emptyList() }

    /** The settings root shows its display, data and help sections. */
    @Test
    fun settingsRootShowsSections() {
        val texts = AppRun.texts(openSettings())
        for (title in listOf("Display", "Theme", "Full screen", "Data", "Reduce data usage", "Content cache", "Help", "About"))
            assertTrue("$title in $texts", title in texts)
    }

    /** The content cache screen clears the downloaded content after the user confirms. */
    @Test
    fun cacheSettingsClearCache() {
        val screen = openSettings()
        // A file in the cache dir stands in for downloaded content; whether it still exists after
        // the dialog is the check.
        val cached = File(app.cacheDir, "story.bin").apply { writeText("cached") }
        AppRun.tap(screen.window.decorView, "Content cache")
        assertTrue(AppRun.waitFor { "Clear cache" in AppRun.texts(screen) })
        AppRun.tap(screen.window.decorView, "Clear cache")
        // The confirmation is an AlertDialog, so its positive button can be pressed directly.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogTexts().toString(), "Remove all downloaded content from this device?" in dialogTexts())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The condition never holds, so this call only gives the clearing time to finish.
        AppRun.waitFor(1) { false }
        assertFalse("the cached file is gone", cached.exists())
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
    }

    /** The cache size chosen is stored, so the content cache screen shows it when opened again. */
    @Test
    fun cacheSizeChoiceIsKept() {
        val screen = openSettings()
        AppRun.tap(screen.window.decorView, "Content cache")
        assertTrue(AppRun.waitFor { "Cache size" in AppRun.texts(screen) })
        AppRun.tap(screen.window.decorView, "Cache size")
        // The sizes are rows of the dialog's ListView, and tapping 256MB chooses it.
        AppRun.tapRow((ShadowDialog.getLatestDialog() as AlertDialog).listView, "256MB")
        // A new settings activity must read the stored size rather than a value held by the first
        // screen.
        val again = openSettings()
        AppRun.tap(again.window.decorView, "Content cache")
        assertTrue(AppRun.texts(again).toString(), AppRun.waitFor { "Cache size" in AppRun.texts(again) && "256MB" in AppRun.texts(again) })
    }

    /** A release build shows no developer section (internal tools) in the settings. */
    @Test
    fun internalToolsHiddenOnReleaseBuild() {
        val texts = AppRun.texts(openSettings())
        assertTrue(texts.toString(), "About" in texts)
        // Any of these titles would mark a developer section.
        assertFalse(texts.toString(), "Developer" in texts || "Tools" in texts || "Ads" in texts)
    }

    /** Settings -> About -> open source licences shows the bundled licences page. */
    @Test
    fun aboutOpensLicences() {
        val settings = openSettings()
        AppRun.tap(settings.window.decorView, "About")
        val aboutIntent = shadowOf(settings).nextStartedActivity
        assertEquals("flipboard.activities.AboutActivity", aboutIntent?.component?.className)
        val about = AppRun.launch(Class.forName(aboutIntent.component!!.className) as Class<Activity>, aboutIntent)
        assertTrue(AppRun.texts(about).toString(), AppRun.texts(about).any { it.startsWith("Version 4.3.4") })
        AppRun.tap(about.window.decorView, "Open source licences")
        val next = shadowOf(about).nextStartedActivity
        assertNotNull("the licences screen opens", next)
        val licences = AppRun.launch(Class.forName(next.component!!.className) as Class<Activity>, next)
        // The WebView may be added later, so the test waits for it before casting the view it
        // finds.
        AppRun.waitFor { AppRun.find(licences.window.decorView) { it is WebView } != null }
        val web = AppRun.find(licences.window.decorView) { it is WebView } as WebView
        assertEquals("file:///android_asset/licenses.html", shadowOf(web).lastLoadedUrl)
        // The asset is read directly, since Robolectric's WebView records the URL it loads but
        // renders nothing.
        val page = licences.assets.open("licenses.html").bufferedReader().use { it.readText() }
        assertTrue(page, "Open source licences" in page)
    }

    /** Settings -> About -> Privacy policy opens the privacy page config.json names. */
    @Test
    fun aboutOpensPrivacyPolicy() {
        val settings = openSettings()
        // Waits until the config holds the privacy URL, so that About reads it.
        assertTrue("config.json arrived", AppRun.refreshConfig { it.privacyPolicyURLString != null })
        AppRun.tap(settings.window.decorView, "About")
        val about = AppRun.launch(AboutActivity::class.java, shadowOf(settings).nextStartedActivity)
        AppRun.tap(about.window.decorView, "Privacy policy")
        // The page opened is on this class's server, as config.json names it.
        assertEquals("${server.baseUrl}/pages/privacy", shadowOf(about).nextStartedActivity?.dataString)
    }

    /** The edition screen lists the server's editions; the one chosen becomes the current edition. */
    @Test
    fun chooseEdition() {
        val settings = openSettings()
        assertTrue("the current edition is shown", AppRun.waitFor { "English (US)" in AppRun.texts(settings) })
        AppRun.tap(settings.window.decorView, "Content guide")
        assertTrue(AppRun.waitFor { "English (UK)" in AppRun.texts(settings) })
        // Choosing a row sets the edition, and the new root below must show it; the shared server
        // keeps it for later tests.
        AppRun.tap(settings.window.decorView, "English (UK)")
        val again = openSettings()
        assertTrue(AppRun.texts(again).toString(), AppRun.waitFor { "English (UK)" in AppRun.texts(again) })
    }

    /** An issue report with reporter, area, summary and description is filed on the issue tracker. */
    @Test
    fun reportIssueFilesIssue() {
        AppRun.pointAt(server)
        val screen = AppRun.launch(ReportIssueActivity::class.java)
        val root = screen.window.decorView
        val reporter = root.findViewById<AutoCompleteTextView>(res.R.id.reporter_autocomplete_text_view)
        reporter.setText("Alex")
        // A null adapter counts as zero suggestions.
        assertTrue("the tracker's people are offered", AppRun.waitFor { reporter.adapter?.count ?: 0 > 0 })
        // Selecting the first suggestion and then calling performCompletion fills the field as a
        // tap on that suggestion would.
        reporter.listSelection = 0
        reporter.performCompletion()
        val area = root.findViewById<AutoCompleteTextView>(res.R.id.area_autocomplete_text_view)
        area.showDropDown()
        AppRun.waitFor(1) { area.isPopupShowing }
        area.listSelection = 0
        area.performCompletion()
        // If completion left the area empty, the item listener is called directly for position 0
        // with no parent view.
        if (area.text.isBlank()) area.onItemClickListener.onItemClick(null, area, 0, 0L) // the first area picked from the list
        root.findViewById<TextView>(res.R.id.summary_text_view).text = "Feed does not refresh"
        root.findViewById<TextView>(res.R.id.description_text_view).text = "Pull to refresh shows old stories."
        root.findViewById<View>(res.R.id.send_button).performClick()
        assertTrue("an issue is stored", AppRun.waitFor { server.store.issues.isNotEmpty() })
        // The checks read the fields object of the first stored issue.
        val issue = server.store.issues.values.first().getAsJsonObject("fields")
        assertEquals("Feed does not refresh", issue.get("summary").asString)
        // The reporter chosen from the suggestions is account 1001.
        assertEquals("1001", issue.getAsJsonObject("reporter").get("id").asString)
        assertTrue(AppRun.waitFor { dialogTexts().any { it.startsWith("Success! Issue filed as") } })
    }

    /** The home screen, as the launcher opens it, once it shows the server's stories. */
    private fun openHome(): org.robolectric.android.controller.ActivityController<out Activity> {
        AppRun.pointAt(server)
        flipboard.service.FlipboardManager.instance.onFirstLaunchDone() // a returning user: the first launch is done
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val next = shadowOf(launch).nextStartedActivity
        // setup() takes the activity through create, start and resume and makes it visible; the
        // controller is returned so a caller can drive its lifecycle further.
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
        // The helper returns only after the home screen shows stories.
        AppRun.waitFor { AppRun.texts(home.get()).any { it.startsWith("A placeholder story") } }
        return home
    }

    /**
     * The home offers local news ("Get local news"); allowing location follows the local
     * topic nearest to where the device is.
     */
    @Test
    fun localTopicPromptFollowsNearbyTopic() {
        AppRun.pointAt(server)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The network provider is turned on and given a fix at these coordinates, stamped now.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.51; longitude = -0.09; time = System.currentTimeMillis() })
        val home = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(app, "startup"))
        assertTrue(dialogTexts().toString(), AppRun.waitFor { "Get local news" in dialogTexts() })
        assertTrue("Not now" in dialogTexts())
        // The latest dialog still showing is taken to be the prompt.
        val prompt = ShadowDialog.getShownDialogs().last { it.isShowing }
        AppRun.tap(prompt.window!!.decorView, "Allow location")
        // The system asks for the permission and the user allows it.
        val request = shadowOf(home).lastRequestedPermission
        // Only coarse location is requested.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Robolectric shows no system dialog, so the grant is made on the shadow and the result is
        // delivered to the activity by hand.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val followed = { FlipboardManager.instance.user.sections.map { it.remoteId } }
        // The London local topic must be followed, while the Manchester one, also a local topic,
        // must not.
        assertTrue(followed().toString(), AppRun.waitFor { "flipboard/topic%2Flocal%2Flondon" in followed() })
        assertFalse("flipboard/topic%2Flocal%2Fmanchester" in followed())
    }

    /**
     * A home-screen widget placed by a signed-out user is drawn, once the cover feed has
     * loaded, as the sample with its "open the app" button.
     */
    @Test
    fun widgetShowsSampleToSignedOutUser() {
        // No sign-in happens in this test, so the widget sees a signed-out user.
        openHome()
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        val id = manager.createWidget(FlipboardWidgetMedium::class.java, res.R.layout.widget_medium)
        assertTrue(AppRun.texts(manager.getViewFor(id)).toString(),
            AppRun.waitFor { "Open Magazine Reader" in AppRun.texts(manager.getViewFor(id)) })
    }

    /** The TV contents screen opens on the user's followed sections. */
    @Test
    fun tvTocOpens() {
        AppRun.pointAt(server)
        // Launched with no intent, so the screen loads the followed sections itself.
        val screen = AppRun.launch(flipboard.tv.FlipboardTvTocActivity::class.java)
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { "Following" in AppRun.texts(screen) })
    }
}

/**
 * The "Reduce data usage" choice, in a class of its own: the settings root listens to the
 * settings file of the process's first application, which is the test's own only when it is the
 * first the JVM made.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class DataUsageJobsTest {
    /** The data-usage choice shows at once as the summary of the settings root's row. */
    @Test
    fun reduceDataUsageChoiceShowsOnRoot() {
        // This test runs its own server, started and stopped within the test, because no
        // class-wide one exists here.
        val server = AppRun.startServer()
        AppRun.pointAt(server)
        val screen = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(RuntimeEnvironment.getApplication()))
        assertTrue(AppRun.waitFor { "Reduce data usage" in AppRun.texts(screen) })
        AppRun.tap(screen.window.decorView, "Reduce data usage")
        // On demand is one of the choices listed.
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { "On demand" in AppRun.texts(screen) })
        AppRun.tap(screen.window.decorView, "Disabled")
        // Back goes through the dispatcher and returns to the root.
        screen.onBackPressedDispatcher.onBackPressed()
        // The root row now shows the chosen Disabled as its summary.
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { "Reduce data usage" in AppRun.texts(screen) && "Disabled" in AppRun.texts(screen) })
        server.stop()
    }
}
