/*
 * Exercises the browsing screens end to end against one FlapServer shared by the whole class: the
 * table of contents, search, the explore tab, notifications, the profile, and the blocked and
 * muted lists. Each test signs in or launches screens as the user would, drives views through
 * AppRun, and checks what the screens show and what the server's store holds. The server outlives
 * each test, while Robolectric gives every test a new application, so pointApp re-aims the fresh
 * preferences first. Changes one test makes to the store, such as blocks, mutes or follows, stay
 * for the tests after it.
 */
package jobs

import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.ads2.SignIn
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.search.SearchPhoneActivity
import flipboard.home.TabletTocActivity
import flipboard.preference.FLPreferenceActivity
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.server.FlapServer

/** Browsing jobs: following list, search, explore, topic space, groups, notifications, profile, history, mutes. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    /**
     * Started once before the first test of the class and stopped after its last.
     */
    companion object {
        private lateinit var server: FlapServer
        @JvmStatic @BeforeClass fun start() { server = AppRun.startServer() }
        @JvmStatic @AfterClass fun stop() { server.stop() }
    }

    /**
     * Runs before every test, since each test's application starts with its own preferences.
     */
    @Before
    fun pointApp() = AppRun.pointAt(server)


    /** The launcher as a signed-in user starts it: LaunchActivity, home, which hands over to the table of contents. */
    private fun openSignedInHome(): TabletTocActivity {
        // With ACTION_MAIN the launch screen routes as it does for the launcher; the intent it
        // starts builds the home screen.
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        // Home is only created, not started or resumed; the table of contents intent it starts
        // during creation is read next.
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).create().get()
        val toc = shadowOf(home).nextStartedActivity
        return AppRun.launch(TabletTocActivity::class.java, toc)
    }

    /**
     * Returns an empty list while the tagged fragment is missing, is not a DialogFragment or has
     * no window yet, so the call can be polled inside waitFor.
     */
    private fun dialogTexts(activity: FragmentActivity, tag: String): List<String> {
        val f = activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment ?: return emptyList()
        val root = f.dialog?.window?.decorView ?: return emptyList()
        // A decor view with zero width has never been laid out and is read as it is. Otherwise it
        // is measured and laid out at its current size first, so lists that add their row views
        // during layout have them.
        if (root.width > 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
        }
        return AppRun.texts(root)
    }

    @Test
    fun tocListsFollowedSections() {
        AppRun.signIn("alexeditor", "password1")
        val toc = openSignedInHome()
        val shown = { AppRun.texts(toc) }
        // The section titles arrive after loading, so the test waits for one; the assertion then
        // needs the user's name, the magazine count and that title together.
        AppRun.waitFor { "Cover Stories" in shown() }
        println("TOC: " + shown())
        assertTrue(shown().toString(), "Alex Editor" in shown() && "1 magazine" in shown() && "Cover Stories" in shown())
    }

    @Test
    fun searchShowsServerResults() {
        AppRun.pointAt(server)
        val search = AppRun.launch(SearchPhoneActivity::class.java)
        val field = search.findViewById<EditText>(resources.R.id.search_view_field)
        field.setText("stars")
        // Enter on the field submits the query, as the keyboard's action key does.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Either a matching story or the topic result shows that results have arrived; only the
        // topic is asserted.
        AppRun.waitFor { AppRun.texts(search).any { it.contains("distant stars") || it == "Astronomy" } }
        println("SEARCH: " + AppRun.texts(search))
        assertTrue(AppRun.texts(search).toString(), "Astronomy" in AppRun.texts(search))
    }

    @Test
    fun exploreShowsContentGuide() {
        flipboard.service.FlipboardManager.instance.onFirstLaunchDone() // a returning user: the first launch is done
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val home = AppRun.launch(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity)
        // Clicks the bottom navigation bar's child at index 2.
        home.findViewById<ViewGroup>(resources.R.id.bottom_nav_ui_bottom_nav).getChildAt(2).performClick()
        AppRun.waitFor { "Science" in AppRun.texts(home) }
        assertTrue(AppRun.texts(home).toString(), "Topics" in AppRun.texts(home) && "Science" in AppRun.texts(home))
    }

    /** A followed section is added to home from its tile's menu in the table of contents. */
    @Test
    fun tocTileAddsSectionToHome() {
        AppRun.signIn("alexeditor", "password1")
        // Adds the science topic to the user's sections locally, so the table of contents has a
        // tile for it.
        flipboard.service.FlipboardManager.instance.user.addSection(flipboard.service.Section(flipboard.model.TocSection("flipboard/topic%2Fscience", "topic")))
        val toc = openSignedInHome()
        // Tiles appear after loading; the first tile's options button is waited for and then
        // clicked.
        AppRun.waitFor { AppRun.find(toc.window.decorView) { it.id == resources.R.id.toc_grid_tile_options } != null }
        AppRun.find(toc.window.decorView) { it.id == resources.R.id.toc_grid_tile_options }!!.performClick()
        // The tile menu opens as a PopupWindow, which Robolectric records on the application.
        val popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow!!
        val list = AppRun.find(popup.contentView) { it is android.widget.ListView } as android.widget.ListView
        // The popup's rows are MenuItems, so the add-to-home row is found by title rather than
        // position; first throws if no row has that title.
        val add = (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == toc.getString(resources.R.string.add_to_home_menu_item) }
        list.performItemClick(null, add, 0)
        // Each store read in these tests is done inside synchronized(server.store), so the check
        // does not race the server's handling of a request.
        assertTrue("the server keeps the favourite", AppRun.waitFor { synchronized(server.store) { "flipboard/topic%2Fscience" in server.store.accounts[1001L]!!.favorites } })
        assertTrue(AppRun.waitFor { flipboard.io.FavoritesRepository.containsRemoteId("flipboard/topic%2Fscience") })
    }

    @Test
    fun notificationsListAndUnreadCount() {
        AppRun.signIn("alexeditor", "password1")
        val toc = openSignedInHome()
        // Looked up before the notification exists, then polled for visibility.
        val badge = toc.findViewById<View>(resources.R.id.toc_page_notifications_badge)
        // Creates the notification straight in the server's store, from account 1002, whose
        // profile section is checked further down.
        synchronized(server.store) { server.store.notify(1001L, "followYou", server.store.accounts[1002L]!!, "Sam Reader followed you") }
        // The sync pulls the new unread count that the badge reflects.
        flipboard.service.FlipboardManager.instance.user.sync()
        assertTrue("the unread badge shows", AppRun.waitFor { badge.visibility == View.VISIBLE })
        toc.findViewById<View>(resources.R.id.toc_page_notifications_button).performClick()
        AppRun.waitFor { dialogTexts(toc, "notifications").any { it.contains("followed you") } }
        assertTrue(dialogTexts(toc, "notifications").toString(), dialogTexts(toc, "notifications").any { it.contains("followed you") })
        // Opening the list marks the notifications read, so the badge must hide afterwards.
        assertTrue("reading them clears the badge", AppRun.waitFor { badge.visibility != View.VISIBLE })
        val dialog = (toc.supportFragmentManager.findFragmentByTag("notifications") as DialogFragment).dialog!!.window!!.decorView
        AppRun.tap(dialog, "Follow")
        // Checked without a wait; tap's one-second pause is what gives the local section time to
        // appear.
        assertTrue("following the follower adds their profile", flipboard.service.FlipboardManager.instance.user.findSection("flipboard/user%2F1002") != null)
        // Re-reads the store on each call, so the same check sees the follow and later the
        // unfollow.
        val following = { synchronized(server.store) { 1002L in server.store.accounts[1001L]!!.following } }
        assertTrue("the server keeps the follow", AppRun.waitFor { following() })
        dialog.findViewById<View>(resources.R.id.following_button).performClick()
        // Unfollowing asks for confirmation in a dialog tagged unfollow_confirmation; only its
        // positive button goes on.
        AppRun.pressDialogButton(toc, "unfollow_confirmation", DialogInterface.BUTTON_POSITIVE)
        assertTrue("and the unfollow, once confirmed", AppRun.waitFor { !following() })
    }

    @Test
    fun profileShowsUserAndMagazines() {
        AppRun.signIn("alexeditor", "password1")
        val toc = openSignedInHome()
        toc.findViewById<View>(resources.R.id.toc_page_profile_button).performClick()
        // The profile dialog fills in after loading; a magazine title is waited for as the sign
        // that it has.
        AppRun.waitFor { "Stars and Stones" in dialogTexts(toc, "profile") }
        println("PROFILE: " + dialogTexts(toc, "profile"))
        val shown = dialogTexts(toc, "profile")
        assertTrue(shown.toString(), "Alex Editor" in shown && "Collects stories about science and travel." in shown && "Stars and Stones" in shown)
    }

    @Test
    fun blockedUsersCanBeUnblocked() {
        // Seeds the block straight into the store before signing in, so the blocked list has an
        // entry from the start.
        server.store.accounts[1001L]!!.blocked += 1002L
        AppRun.signIn("alexeditor", "password1")
        val controller = Robolectric.buildActivity(ManageBlockedUsersActivity::class.java).setup()
        val screen = controller.get()
        AppRun.waitFor { "Sam Reader" in AppRun.texts(screen) }
        println("BLOCKED: " + AppRun.texts(screen))
        assertTrue(AppRun.texts(screen).toString(), "Sam Reader" in AppRun.texts(screen))
        // findViewById returns the first such button in the tree, here the only blocked user's.
        screen.findViewById<View>(resources.R.id.mute_list_item_mute).performClick()
        // The server is checked only after the screen is finished and paused, so the unblock is
        // expected to be sent by the time the screen leaves the foreground.
        screen.finish()
        controller.pause()
        assertTrue(AppRun.waitFor { synchronized(server.store) { 1002L !in server.store.accounts[1001L]!!.blocked } })
        // Stopped and destroyed only after the check, so the wait above runs while the screen is
        // paused.
        controller.stop().destroy()
    }

    /** Mutes add up on the server; settings count them, and the muted list unmutes one while the other stays. */
    @Test
    @Config(qualifiers = "w400dp-h4000dp") // a tall screen, so the settings list shows the muted row
    fun mutesAddUpAndCanBeUnmuted() {
        AppRun.signIn("alexeditor", "password1")
        val user = flipboard.service.FlipboardManager.instance.user
        // The account's state data as a string, re-read under the store's lock on each call.
        val state = { synchronized(server.store) { server.store.accounts[1001L]!!.stateData.toString() } }
        user.muteDomain("news.example")
        // The second mute is made only once the first has given the user a state, so both end up
        // in the state the server keeps.
        assertTrue(AppRun.waitFor { user.hasUserState() })
        user.muteAuthor(flipboard.model.FeedSectionLink().apply { userID = "1002"; username = "samreader"; title = "Sam Reader"; service = "flipboard" })
        assertTrue("both are kept: ${state()}", AppRun.waitFor { "news.example" in state() && "1002" in state() })
        val settings = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication()))
        // The settings screen counts both mutes in one row.
        assertTrue(AppRun.texts(settings).toString(), AppRun.waitFor { "2 muted" in AppRun.texts(settings) })
        AppRun.tap(settings.window.decorView, "Muted authors and sources")
        // The row opens the muted list through a started intent; a controller is built from it so
        // the screen can be paused and destroyed later.
        val controller = Robolectric.buildActivity(MuteActivity::class.java, shadowOf(settings).nextStartedActivity).setup()
        val screen = controller.get()
        assertTrue(AppRun.texts(screen).toString(), AppRun.texts(screen).containsAll(listOf("news.example", "Sam Reader")))
        // The mute button sits in the same row as the source's text, so it is looked up from that
        // text's parent.
        val row = AppRun.find(screen.window.decorView) { it is android.widget.TextView && it.text.toString() == "news.example" }!!.parent as View
        row.findViewById<View>(resources.R.id.mute_list_item_mute).performClick()
        screen.finish()
        controller.pause()
        // Only the domain mute is gone; the author's id is still kept.
        assertTrue(state(), AppRun.waitFor { "news.example" !in state() && "1002" in state() })
        controller.stop().destroy()
    }
}
