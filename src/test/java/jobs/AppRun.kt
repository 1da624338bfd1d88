/*
 * Drives the app under Robolectric for the job tests: it starts FlapServer and points the app's
 * base-URL preferences at it, and it builds screens through Robolectric's activity controller.
 * waitFor alternates idling the main looper with real sleeps, so work finishing on background
 * threads can post its results back and have them run. pointAt must run before any screen or
 * service reads its base URL, which is why ServerPerTest and the test classes call it before each
 * test. texts, find and tap all walk the view tree depth first and skip any view that is not
 * VISIBLE, with its whole subtree.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.service.GlobalPrefs
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import stubs.server.FlapServer

/**
 * The app as its user runs it, for the job tests: the server stand-in on 127.0.0.1 with the app's
 * own base-URL setting pointed at it, screens launched as the system launches them, and waits for
 * the work the app does on background threads.
 */
object AppRun {

    /** Starts a server stand-in seeded from stubs/server/seed.json. */
    fun startServer(): FlapServer = FlapServer.start()

    /**
     * Points the app's base-URL settings (pref_key_flap_base_url_override, and the ad server's
     * pref_key_flint_base_url_override of BaseUrlSettings) at [server]. GlobalPrefs
     * keeps the settings of the first application this JVM made, while the app's graph opens the
     * current application's; in the app's own process the two are one file.
     */
    fun pointAt(server: FlapServer) {
        // The application is rebuilt for each test, so its preferences file is fetched on every
        // call rather than held; mode 0 is MODE_PRIVATE.
        val current = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("flipboard_settings", 0)
        for (prefs in listOf(GlobalPrefs.getGlobalSharedPrefs(), current)) {
            // commit writes synchronously, so both keys hold the server's URL by the time pointAt
            // returns.
            prefs.edit().putString("pref_key_flap_base_url_override", server.baseUrl)
                .putString("pref_key_flint_base_url_override", server.baseUrl).commit()
        }
    }

    /** A server stand-in for each test: started, with the app pointed at it, before the test, and stopped after it. */
    class ServerPerTest : org.junit.rules.ExternalResource() {
        /**
         * Set only in before(); reading it before the rule has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var server: FlapServer
            private set

        override fun before() {
            server = startServer()
            pointAt(server)
        }

        /**
         * ExternalResource runs this after the test even when the test failed, so each test's
         * server is stopped.
         */
        override fun after() = server.stop()
    }

    /**
     * Fetches config.json again, as a later start does (the start fetched it before the test
     * pointed the app at the server); true once [arrived] holds for the settings.
     */
    fun refreshConfig(arrived: (flipboard.model.ConfigSetting) -> Boolean): Boolean {
        flipboard.service.getSetting()
        // Only asks for a new fetch; the result arrives later, so the line below polls for it.
        flipboard.service.FlipboardManager.instance.getRemoteFile("config.json").refresh()
        // Re-reads the settings on each round for up to the default 15 seconds; false if arrived
        // never accepts them.
        return waitFor { arrived(flipboard.service.getSetting()) }
    }

    /** Creates, starts and resumes [type] with [intent], as the system does. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Opens [link] as a tapped link is opened: the activity the manifest's intent filters give it
     * runs, and the intent of the screen it starts is returned.
     */
    fun openLink(link: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // MATCH_DEFAULT_ONLY keeps only activities whose filters also declare CATEGORY_DEFAULT, as
        // for a link opened from outside the app.
        val target = org.robolectric.RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
        org.junit.Assert.assertNotNull("the app takes $link", target)
        // The resolved activity is loaded by its class name and run with the link's own intent.
        @Suppress("UNCHECKED_CAST")
        val opener = launch(Class.forName(target!!.activityInfo.name) as Class<Activity>, intent)
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity below still
        // returns it; polling covers openers that forward only after background work.
        org.junit.Assert.assertTrue("$link opens a screen", waitFor(5) { org.robolectric.Shadows.shadowOf(opener).peekNextStartedActivity() != null })
        return org.robolectric.Shadows.shadowOf(opener).nextStartedActivity
    }

    /**
     * Runs the main looper until [done] holds, for up to [seconds]: background work (network,
     * database) finishes on its own threads and posts back to the main thread, and the main
     * thread's clock moves on so drawing frames and delayed posts run. True when it held.
     */
    fun waitFor(seconds: Int = 15, done: () -> Boolean): Boolean {
        // Each round advances the main looper's clock by 100 ms, then sleeps 100 ms of real time:
        // waitFor(1) makes 10 rounds and the default 15 makes 150.
        repeat(seconds * 10) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(100)
        }
        // A last idle runs whatever was posted during the final sleep before the final check.
        ShadowLooper.idleMainLooper()
        return done()
    }

    /** The texts [view] and its visible children show. */
    fun texts(view: View): List<String> {
        val found = mutableListOf<String>()
        fun collect(v: View) {
            // A GONE or INVISIBLE view hides its whole subtree, including children that are
            // VISIBLE themselves.
            if (v.visibility != View.VISIBLE) return
            // EditText is a TextView, so typed input is listed too; blank texts are dropped.
            if (v is TextView && v.text.isNotBlank()) found += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(view)
        return found
    }

    /** The texts [activity]'s window shows. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    /** Signs in through the app's own email sign-in ([app.ads2.SignIn]), as the login screen does. */
    fun signIn(name: String, password: String) {
        // Set by the success callback; waitFor idles the main looper between checks, which lets a
        // callback delivered there run.
        var done = false
        app.ads2.SignIn.signInWithPassword(name, password, null, false, object : app.ads2.SignIn.AuthListener {
            // A failure throws with the reported message instead of letting the 30-second wait run
            // out.
            override fun onAuthFailure(message: String?, userCredential: app.ads2.SignIn.Credential?) { error("sign-in failed: $message") }
            override fun onAuthSuccess(method: app.ads2.SignIn.SignInMethod, isExistingUser: Boolean, userCredential: app.ads2.SignIn.Credential?) { done = true }
        })
        org.junit.Assert.assertTrue("signed in", waitFor(30) { done })
    }

    /** Taps the list row (a preference) or view showing [text] in [root]. */
    fun tap(root: View, text: String) {
        // The whole text must match exactly; the first visible match in depth-first order wins.
        val label = find(root) { it is TextView && it.text.toString() == text }
        org.junit.Assert.assertNotNull("'$text' is shown: ${texts(root)}", label)
        var v: View = label!!
        // Climbs to the nearest clickable ancestor. It stops at a direct child of a RecyclerView,
        // so a list row gets the click rather than the list, and at the top, where the parent is
        // no longer a View.
        while (v.parent is View && v.parent !is androidx.recyclerview.widget.RecyclerView && !v.isClickable) v = v.parent as View
        v.performClick()
        // A fixed pause of about a second: the condition is never true, so all 10 rounds run and
        // the click's follow-up work settles.
        waitFor(1) { false }
    }

    /** Presses [button] (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog that [activity] shows under [tag]. */
    fun pressDialogButton(activity: androidx.fragment.app.FragmentActivity, tag: String, button: Int) {
        // The result is ignored; if the fragment never shows, the cast below throws and the test
        // fails there.
        waitFor(2) { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog
        dialog.getButton(button).performClick()
    }

    /** Taps the row of [list] that shows [text]. */
    fun tapRow(list: android.widget.ListView, text: String) {
        val adapter = list.adapter
        val position = (0 until adapter.count).first { adapter.getItem(it).toString() == text }
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one: position 5 with row 3 first visible is child 2.
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, adapter.getItemId(position))
    }

    /** The first visible view in [view]'s tree that [match] accepts. */
    fun find(view: View, match: (View) -> Boolean): View? {
        // Pre-order: a view is tested before its children, and an invisible view ends the search
        // below it.
        if (view.visibility != View.VISIBLE) return null
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
