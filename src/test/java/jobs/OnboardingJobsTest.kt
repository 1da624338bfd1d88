/*
 * Drives onboarding and the app's entry paths end to end under Robolectric, against a server that
 * serverRule provides for each test. Each test launches an activity with AppRun.launch and reads
 * the intent it started through the shadow's nextStartedActivity. It then launches that intent
 * itself, so control passes screen by screen as it would on a device, with Robolectric only
 * recording each start. State that outlives one application, the global first-launch flag and the
 * Branch install params, is cleared before and after every test, so each test starts as a fresh
 * install with no referring link. Views are found by their shown text or content description
 * through a depth-first search of the window's view tree.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import com.flipboard.branch.BranchLaunchActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.RecommendedFollowActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TopicPickerActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import io.branch.referral.PrefHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** First-launch onboarding, recommended follow, deep links, sign-in links, the home carousel. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    /**
     * Each test gets its own server from this rule, and server reads it through the rule so every
     * access reaches the current test's instance.
     */
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server

    @Before
    fun setUp() {
        // Each test is a fresh install: the settings GlobalPrefs holds outlive the test's application.
        GlobalPrefs.getGlobalSharedPrefs().edit().remove("first_launch_done").commit()
    }

    @After
    fun tearDown() {
        // The Branch SDK's store outlives the test's application: forget the link of an install.
        PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setInstallParams(PrefHelper.NO_STRING_VALUE)
    }

    /**
     * A fresh install's launcher opens the first-launch cover, whose continue opens the topic
     * picker; three topics enable continue, which opens home with them followed.
     */
    @Test
    fun onboardingPicksThreeTopicsThenOpensHome() {
        // With first_launch_done removed in setUp, the launcher's first started activity must be
        // the cover, and the test launches that recorded intent by hand.
        val coverIntent = shadowOf(AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))).nextStartedActivity
        assertEquals(FirstLaunchCoverActivity::class.java.name, coverIntent?.component?.className)
        val cover = AppRun.launch(FirstLaunchCoverActivity::class.java, coverIntent)
        cover.findViewById<View>(res.R.id.continue_button).performClick()
        val pickerIntent = shadowOf(cover).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, pickerIntent?.component?.className)

        val picker = AppRun.launch(TopicPickerActivity::class.java, pickerIntent)
        // Topics come from the server, so the test waits for one title before reading the button;
        // if it never appears, the message lists every text shown.
        assertTrue(AppRun.texts(picker).toString(), AppRun.waitFor { "Science" in AppRun.texts(picker) })
        val continueButton = picker.findViewById<TextView>(res.R.id.continue_button)
        // Before any pick, the button names the full count of three.
        assertTrue(continueButton.text.toString(), continueButton.text.contains("3"))
        for (title in listOf("Science", "Travel")) viewWithText(picker, title).performClick()
        // After two of three picks the label counts down to 3 - 2 = 1, and the button stays
        // disabled.
        assertEquals("Pick 1 more", continueButton.text.toString())
        assertTrue(!continueButton.isEnabled)
        viewWithText(picker, "Food").performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        val launchIntent = shadowOf(picker).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, launchIntent?.component?.className)
        // Finishing the picker has already cleared the new-user state before home opens.
        assertTrue(!FlipboardManager.instance.isNewUser)
        // The picker hands back to the launcher, which now routes to home; home's class is read
        // from the started intent rather than fixed.
        val launch = AppRun.launch(LaunchActivity::class.java, launchIntent)
        val homeIntent = shadowOf(launch).nextStartedActivity
        val home = AppRun.launch(Class.forName(homeIntent.component!!.className) as Class<Activity>, homeIntent)
        // The Following page of home lists the picked topics.
        (viewWithDescription(home, "Following").parent as View).performClick()
        val page = home.findViewById<ViewFlipper>(res.R.id.bottom_nav_ui_view_flipper)
        // This wait's result is ignored, and the assertion below checks the same condition so that
        // a failure prints the page's texts.
        AppRun.waitFor(2) { AppRun.texts(page.currentView).containsAll(listOf("Science", "Travel", "Food")) }
        assertTrue(AppRun.texts(page.currentView).toString(), AppRun.texts(page.currentView).containsAll(listOf("Science", "Travel", "Food")))
    }

    /**
     * Installed from a magazine a user shared (what the Branch SDK keeps of that link), the
     * picker starts with the magazine picked, then offers to follow its curator; following opens
     * home with the curator and the picks followed.
     */
    @Test
    fun sharedLinkOffersToFollowItsCurator() {
        // The magazine fixture is looked up by title so that its remote id can go into the install
        // params.
        val magazine = server.store.magazines.first { it.title == "Stars and Stones" }
        // The JSON stands for what the Branch SDK keeps about the link that led to the install;
        // tearDown resets it so no later test inherits this link.
        PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setInstallParams(
            """{"remote_id":"${magazine.remoteid}","from_user":"flipboard/user%2F1001","from_user_name":"Alex Editor",
               "section_title":"Stars and Stones","~referring_link":"https://magazine.example/share/1"}"""
        )
        val picker = AppRun.launch(TopicPickerActivity::class.java)
        assertTrue(AppRun.waitFor { "Science" in AppRun.texts(picker) })
        // The shared magazine is already among the picker's items before any tap.
        assertTrue(AppRun.texts(picker).toString(), "Stars and Stones" in AppRun.texts(picker))
        // With the magazine already picked, two topic taps make three picks, the count the first
        // test needs before continue works.
        for (title in listOf("Science", "Travel")) viewWithText(picker, title).performClick()
        picker.findViewById<View>(res.R.id.continue_button).performClick()
        // Because the install params carry a from_user, continue goes to the follow offer instead
        // of the launcher.
        val offer = shadowOf(picker).nextStartedActivity
        assertEquals(RecommendedFollowActivity::class.java.name, offer?.component?.className)

        val screen = AppRun.launch(RecommendedFollowActivity::class.java, offer)
        // The offer's sentence joins the sender's first name from from_user_name with
        // section_title.
        assertTrue(AppRun.texts(screen).toString(), "Follow Alex's magazine Stars and Stones?" in AppRun.texts(screen))
        screen.findViewById<View>(core.R.id.recommended_follow_activity_follow_button).performClick()
        val home = shadowOf(screen).nextStartedActivity
        // Following hands control back to the launcher, not straight to home.
        assertEquals(LaunchActivity::class.java.name, home?.component?.className)
        val followed = { FlipboardManager.instance.user.sections.map { it.remoteId } }
        // The test waits until the user's sections hold the curator, the magazine and the Science
        // topic.
        assertTrue(followed().toString(), AppRun.waitFor { followed().containsAll(listOf("flipboard/user%2F1001", magazine.remoteid, "flipboard/topic%2Fscience")) })
    }

    /** The app's flipboard://showSection link given to the deep-link activity opens that section. */
    @Test
    fun deepLinkOpensLinkedSection() {
        // The section id is URL-encoded again for the path, so its %2F travels as %252F.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/" + Uri.encode("flipboard/topic%2Ftravel")))
        val branch = AppRun.launch(BranchLaunchActivity::class.java, link)
        // The hand-off may come after a delay, so the test peeks without consuming until an intent
        // appears, and only then takes it.
        AppRun.waitFor(3) { shadowOf(branch).peekNextStartedActivity() != null }
        val next = shadowOf(branch).nextStartedActivity
        assertEquals(next?.toString(), SectionActivity::class.java.name, next?.component?.className)
        val section = AppRun.launch(SectionActivity::class.java, next)
        assertTrue(AppRun.texts(section).toString(), AppRun.waitFor { AppRun.texts(section).any { it.contains("mountain trails") } })
        // Once it has handed off, the deep-link activity finishes itself.
        assertTrue(branch.isFinishing)
    }

    /**
     * On the first launch, the section shared by the Play Store referral's link (as the
     * install referrer tracker keeps the lengthened flip.it link) opens in the app instead of home.
     */
    @Test
    fun firstLaunchOpensPlayStoreReferral() {
        // This is the same travel section as the deep-link test, addressed by a server URL whose
        // path carries the section id encoded once more.
        val url = "${server.baseUrl}/section/flipboard%2Ftopic%252Ftravel"
        // A response with success set and the URL as result stands for a lengthen call that
        // worked, stored in its string form.
        val response = LengthenURLResponse().apply { success = true; result = url }
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("key_playstore_flipit_redirect", response.toString()).commit()
        // setUp removed first_launch_done, so this is the first launch, the one that reads the
        // stored redirect.
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val next = shadowOf(launch).nextStartedActivity
        assertEquals(next?.toString(), SectionActivity::class.java.name, next?.component?.className)
        val section = AppRun.launch(SectionActivity::class.java, next)
        assertTrue(AppRun.texts(section).toString(), AppRun.waitFor { AppRun.texts(section).any { it.contains("mountain trails") } })
        // The stored redirect is removed once it is used, so it opens on this launch only.
        assertEquals(null, GlobalPrefs.getGlobalSharedPrefs().getString("key_playstore_flipit_redirect", null))
    }

    /** An emailed sign-in link whose token is wrong or used up shows the invalid-link message and signs no one in. */
    @Test
    fun wrongLoginLinkShowsInvalidLinkMessage() {
        // AppRun.openLink builds the intent for a sign-in link carrying a token the server does
        // not accept.
        val login = AppRun.launch(AccountLoginActivity::class.java, AppRun.openLink("flipboard://loginLink?email=alex%40example.com&token=000000"))
        val invalid = login.getString(res.R.string.login_link_invalid)
        // Gives the texts of the newest dialog, or an empty list when no dialog has been shown.
        val shown = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { AppRun.texts(it) }.orEmpty() }
        assertTrue(shown().toString(), AppRun.waitFor { invalid in shown() })
        assertTrue(!FlipboardManager.instance.user.isLoggedIn)
    }

    /** Home shows the cover-stories page with its stories; the bottom bar switches pages and back. */
    @Test
    fun homeCarouselShowsStoriesAndBottomNavSwitchesPages() {
        // Home is opened directly with the startup source, skipping the launcher.
        val home = AppRun.launch(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "startup"))
        assertTrue(AppRun.waitFor { AppRun.texts(home).any { it.startsWith("A placeholder story") } })
        val flipper = home.findViewById<ViewFlipper>(res.R.id.bottom_nav_ui_view_flipper)
        // At start, the flipper's current page is the cover-stories page.
        assertTrue(AppRun.texts(flipper.currentView).toString(), "Cover Stories" in AppRun.texts(flipper.currentView))

        (viewWithDescription(home, "Profile").parent as View).performClick()
        // This wait's result is ignored; the two assertions below check again and report the
        // page's texts.
        AppRun.waitFor(1) { "Guest" in AppRun.texts(flipper.currentView) }
        assertTrue(AppRun.texts(flipper.currentView).toString(), "Guest" in AppRun.texts(flipper.currentView))
        // No story text remains on the visible page, which shows the flipper changed pages rather
        // than adding to the current one.
        assertTrue(AppRun.texts(flipper.currentView).none { it.startsWith("A placeholder story") })

        (viewWithDescription(home, "Home").parent as View).performClick()
        assertTrue(AppRun.waitFor(1) { AppRun.texts(flipper.currentView).any { it.startsWith("A placeholder story") } })
    }

    /**
     * Only visible TextViews whose whole text equals the argument match, so a hidden copy on
     * another page is skipped. When nothing matches, it throws an AssertionError that lists the
     * activity's texts.
     */
    private fun viewWithText(activity: Activity, text: String): View =
        findView(activity.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
            ?: throw AssertionError("no view shows \"$text\": ${AppRun.texts(activity)}")

    /**
     * Matches the content description exactly, whether or not the view is shown; a view with a
     * null description never matches.
     */
    private fun viewWithDescription(activity: Activity, text: String): View =
        findView(activity.window.decorView) { it.contentDescription?.toString() == text }
            ?: throw AssertionError("no view is described as \"$text\"")

    /**
     * Searches depth-first, testing a parent before its children and children in index order. The
     * first match wins, so of two matching views the earlier one in the tree is returned; null
     * means nothing matched.
     */
    private fun findView(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findView(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
