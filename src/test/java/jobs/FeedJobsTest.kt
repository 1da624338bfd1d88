/*
 * Drives the feed and item screens against one FlapServer shared by the class: a section's items,
 * opening a story from home or from a later page, and the item's like, share, report, comment,
 * reply, mute and save-image actions. Helpers open the home or a section screen, tap the first
 * story, and launch whichever activity that tap started. tapCoreAction presses the Compose buttons
 * in the action bar, while clickText handles ordinary views and dialog rows. Each action is then
 * confirmed in the server's store under its lock or in what the app shows. With no @Before, each
 * helper or test calls AppRun.pointAt itself before a screen reads its base URL.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.ads2.SignIn
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.FlapServer

/**
 * Reading a section's feed, opening an item, liking, sharing and saving its image,
 * reporting it or muting its source, and commenting on it and replying, against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FeedJobsTest {
    /**
     * One server serves every test except muteSourceFromItemMenu, which starts its own.
     */
    companion object {
        private lateinit var server: FlapServer

        @JvmStatic @BeforeClass fun start() { server = AppRun.startServer() }
        @JvmStatic @AfterClass fun stop() { server.stop() }

        /**
         * Titles of seeded items: the first appears on home and in the science section, the later
         * one on a page after the first of the RSS section.
         */
        private const val FIRST_STORY = "A placeholder story about distant stars"
        private const val LATER_STORY = "A placeholder story about small computers"
    }

    /**
     * Unlike AppRun.find, visibility is checked only on the match itself: the walk still enters
     * hidden groups, so a VISIBLE view under a GONE parent can be returned.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v) && v.visibility == View.VISIBLE) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Clicks the clickable view that holds the text [text] under [root]. */
    private fun clickText(root: View, text: String) {
        // Exact text match; hidden views and their subtrees are skipped.
        fun findText(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i))?.let { return it }
            return null
        }
        // A missing text fails with every text currently shown, to make the failure readable.
        var view: View? = findText(root) ?: throw AssertionError("no '$text' in ${AppRun.texts(root)}")
        // Climbs until a view has an OnClickListener; reaching the top without one leaves null and
        // fails the assertion below.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("'$text' is clickable", view)
        view!!.performClick()
        // Pauses about a second so the click's follow-up work settles.
        AppRun.waitFor(1) { false }
    }

    /**
     * Taps the button described [description] in the item's action bar: the like, comment, flip
     * and share buttons are drawn by Compose, so the button is found by its description in the
     * bar's semantics and tapped through its click action.
     */
    private fun tapCoreAction(screen: Activity, description: String) {
        // The first visible CoreActionsBar; !! fails the test when the screen shows none.
        val bar = find(screen.window.decorView, flipboard.gui.section.CoreActionsBar::class.java)!!
        // Every view under v, v first, in depth-first order, produced lazily.
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        // The Compose host inside the bar is the view that implements RootForTest, which exposes
        // its semantics tree.
        val compose = views(bar).first { it is RootForTest } as RootForTest
        // Walks the semantics tree depth first from the unmerged root.
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap { nodes(it) }
        // ContentDescription is a list of strings, so contains needs an element equal to
        // description: Like matches a description of exactly that word, not a longer one that
        // includes it.
        val node = nodes(compose.semanticsOwner.rootSemanticsNode).first {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true
        }
        // Runs the node's click action directly rather than sending a touch, then pauses a second.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        AppRun.waitFor(1) { false }
    }

    /**
     * The last dialog shown; each dialog step calls this again, because a click can replace the
     * dialog with a new one.
     */
    private fun latestDialogRoot(): View = ShadowDialog.getLatestDialog()!!.window!!.decorView

    /** Signs in as the seeded user through the app's own sign-in. */
    private fun signIn() {
        // A failure is only printed; the user then stays read-only and the wait below fails the
        // test.
        SignIn.signInWithPassword("alex@example.com", "password1", null, false, object : SignIn.AuthListener {
            override fun onAuthFailure(message: String?, userCredential: SignIn.Credential?) { println("SIGN-IN FAILED: $message") }
            override fun onAuthSuccess(method: SignIn.SignInMethod, isExistingUser: Boolean, userCredential: SignIn.Credential?) {}
        })
        // Signed in once the user is no longer read-only, waited for up to 10 seconds.
        assertTrue("signed in", AppRun.waitFor(10) { !FlipboardManager.instance.user.isReadOnly() })
    }

    /** Starts the app as its launcher does and returns the home screen once it shows the server's stories. */
    private fun home(): HomeCarouselActivity {
        AppRun.pointAt(server)
        FlipboardManager.instance.onFirstLaunchDone() // a returning user: the first launch is done
        val launch = AppRun.launch(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN))
        val home = AppRun.launch(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity)
        // Home is ready once the first story's title is among its texts.
        assertTrue(AppRun.waitFor { AppRun.texts(home).contains(FIRST_STORY) })
        return home
    }

    /** Taps the first story on the home screen and opens the screen the app starts for it. */
    private fun openFirstStory(): Activity = openStoryOn(home())

    /** The science topic, as the app opens a section. */
    private fun science(): SectionActivity = AppRun.launch(SectionActivity::class.java,
        SectionActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "flipboard/topic%2Fscience", "test", title = "Science"))

    /** The home screen as the app opens it, and the screen its first story opens. */
    private fun openStoryFromHome(): Activity = openStoryOn(AppRun.launch(HomeCarouselActivity::class.java,
        HomeCarouselActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "test")))

    /** Taps the first story [screen] shows and opens the screen the app starts for it. */
    private fun openStoryOn(screen: Activity): Activity {
        // Waits for the story, failing with the shown texts if it never appears.
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { AppRun.texts(screen).contains(FIRST_STORY) })
        clickText(screen.window.decorView, FIRST_STORY)
        // nextStartedActivity removes the intent from the queue, so it can be read only once.
        val next = shadowOf(screen).nextStartedActivity
        assertNotNull("tapping a story opens it", next)
        // The started intent names its activity class, which is loaded and launched with that
        // intent; an intent without a component makes the !! throw.
        @Suppress("UNCHECKED_CAST")
        return AppRun.launch(Class.forName(next.component!!.className) as Class<Activity>, next)
    }

    @Test
    fun sectionShowsTheServersItems() {
        AppRun.pointAt(server)
        val screen = science()
        assertTrue(AppRun.texts(screen).toString(), AppRun.waitFor { AppRun.texts(screen).contains(FIRST_STORY) })
        val texts = AppRun.texts(screen)
        // Another science item must be there too, and an item from outside the section must not.
        assertTrue(texts.contains("A placeholder story about old rocks"))
        assertFalse("only the section's items", texts.contains("A placeholder story about bread"))
    }

    @Test
    fun tappedStoryOpensAtThatItem() {
        val detail = openFirstStory()
        assertTrue(AppRun.waitFor { AppRun.texts(detail).contains(FIRST_STORY) })
        // The item action bar shows that the screen opened on the item itself.
        assertNotNull("the item's action bar shows", find(detail.window.decorView, flipboard.gui.section.ItemActionBar::class.java))
    }

    /** The titles of the items on the page [pager] shows. */
    private fun shownTitles(pager: flipboard.flip.FlipView): List<String?> =
        (pager.adapter as flipboard.gui.section.SectionViewAdapter).groups.getOrNull(pager.currentItem)?.items?.map { it.title }.orEmpty()

    /** A story tapped on a later page of a feed opens the section's screen at that story's page. */
    @Test
    fun storyFromLaterPageOpensAtItsPage() {
        AppRun.pointAt(server)
        // An RSS section whose id carries the encoded feed URL; its feed spans more than one page.
        val news = AppRun.launch(SectionActivity::class.java,
            SectionActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "rss/https%3A%2F%2Fnews.example%2Ffeed", "test", title = "Example News"))
        assertTrue(AppRun.waitFor { AppRun.texts(news).contains(FIRST_STORY) })
        val pager = find(news.window.decorView, flipboard.flip.FlipView::class.java)!!
        // Steps forward one page at a time until the later story is on the shown page, after which
        // the remaining rounds change nothing. With 4 pages and the story on page 2, the pager
        // moves from 0 to 1 to 2 and stays.
        repeat(pager.adapter!!.count) { if (LATER_STORY !in shownTitles(pager)) pager.setCurrentItem(pager.currentItem + 1, false) }
        // currentItem > 0 shows the story was not on the first page.
        assertTrue("the story is on a later page", pager.currentItem > 0 && LATER_STORY in shownTitles(pager))
        clickText(news.window.decorView, LATER_STORY)
        val next = shadowOf(news).nextStartedActivity
        // The tapped story opens another SectionActivity, built from the started intent.
        val detail = AppRun.launch(SectionActivity::class.java, next)
        val shown = find(detail.window.decorView, flipboard.flip.FlipView::class.java)!!
        // That screen's current page must carry the tapped story rather than open on the first
        // page.
        assertTrue("the opened screen shows the story: ${shownTitles(shown)}", AppRun.waitFor { LATER_STORY in shownTitles(shown) })
        assertFalse(FIRST_STORY in shownTitles(shown))
    }

    @Test
    fun likeReachesServer() {
        val detail = openFirstStory()
        // The story opens before signing in, and the like is given afterwards as a signed-in user.
        signIn()
        tapCoreAction(detail, "Like")
        // Item i1 in the store must list account 1001 among its likes.
        assertTrue("the server keeps the like", AppRun.waitFor { synchronized(server.store) { 1001L in server.store.items["i1"]!!.likes } })
    }

    @Test
    fun shareFromItemMenuOpensShareSheet() {
        val detail = openFirstStory()
        // Sharing needs no sign-in.
        tapCoreAction(detail, "Share")
        val chooser = shadowOf(detail).nextStartedActivity
        // Sharing goes through the system chooser; the intent it wraps under EXTRA_INTENT carries
        // the story's link in its text.
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://news.example/stars"))
    }

    @Test
    fun reportFromItemMenuReachesServer() {
        val detail = openFirstStory()
        signIn()
        // The more button opens the item menu as a dialog.
        detail.findViewById<View>(resources.R.id.item_action_bar_more_button).performClick()
        // Menu, then reason, then the confirming Report; each step reads the newest dialog.
        clickText(latestDialogRoot(), "Report")
        clickText(latestDialogRoot(), "Offensive or hateful")
        clickText(latestDialogRoot(), "Report")
        // Any flag on item i1 counts.
        assertTrue("the server keeps the report", AppRun.waitFor { synchronized(server.store) { server.store.items["i1"]!!.flags.isNotEmpty() } })
    }

    /** Signs in, opens the first story's comments and posts [text]; returns the comment sheet once the server keeps the comment and the thread shows it. */
    private fun postComment(text: String): View {
        val detail = openFirstStory()
        signIn()
        tapCoreAction(detail, "Comment")
        val sheet = latestDialogRoot()
        // The seeded comment appearing shows that the thread has loaded before anything is posted.
        assertTrue("the thread shows: ${AppRun.texts(sheet)}", AppRun.waitFor { AppRun.texts(sheet).contains("Placeholder comment on the stars.") })
        sheet.findViewById<android.widget.EditText>(resources.R.id.commentary_sheet_input).setText(text)
        sheet.findViewById<View>(resources.R.id.commentary_sheet_post).performClick()
        // Matched on both the text and the poster's account, 1001.
        assertTrue("the server keeps the comment", AppRun.waitFor { synchronized(server.store) { server.store.items["i1"]!!.comments.any { it.text == text && it.userid == 1001L } } })
        assertTrue("the thread shows it", AppRun.waitFor { threadText(sheet, text) != null })
        return sheet
    }

    /** The view of the comment sheet's thread (not its input) that shows [text]. */
    private fun threadText(sheet: View, text: String) = AppRun.find(sheet) { it is TextView && it !is android.widget.EditText && it.text.toString() == text }

    @Test
    fun commentIsPostedAndShown() {
        // All the checks are inside postComment.
        postComment("A fine read")
    }

    /** The user's own comment, long-pressed once the thread shows it, offers Delete; the server removes it and the thread drops it. */
    @Test
    fun ownCommentIsDeleted() {
        val sheet = postComment("Never mind")
        fun longPress(text: String): List<String> {
            var row = threadText(sheet, text)
            // Climbs from the comment's text to the nearest long-clickable ancestor, whose long
            // press opens the comment menu.
            while (row != null && !row.isLongClickable) row = row.parent as? View
            row!!.performLongClick()
            AppRun.waitFor(1) { false }
            // Returns the texts of the menu dialog that the long press opened.
            return AppRun.texts(latestDialogRoot())
        }
        // A comment by another user gets a menu without Delete.
        assertFalse("another user's comment can't be deleted", "Delete" in longPress("Placeholder comment on the stars."))
        // That menu is dismissed before the next long press opens another.
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue("its menu offers Delete", "Delete" in longPress("Never mind"))
        // The menu's rows sit in a ListView; Delete is chosen by its adapter item's text.
        AppRun.tapRow(AppRun.find(latestDialogRoot()) { it is android.widget.ListView } as android.widget.ListView, "Delete")
        AppRun.waitFor(1) { false }
        // A confirmation dialog follows, with its own Delete.
        clickText(latestDialogRoot(), "Delete")
        assertTrue("the server removes it", AppRun.waitFor { synchronized(server.store) { server.store.items["i1"]!!.comments.none { it.text == "Never mind" } } })
        assertTrue("the thread drops it", AppRun.waitFor { threadText(sheet, "Never mind") == null })
    }

    /** Tapping a comment makes the next comment a reply to it; the server keeps it under that comment and the thread shows it. */
    @Test
    fun replyIsPostedUnderItsComment() {
        AppRun.pointAt(server)
        // Home is launched by its own intent here, not through the launch screen.
        val detail = openStoryFromHome()
        signIn()
        tapCoreAction(detail, "Comment")
        val sheet = latestDialogRoot()
        assertTrue("the thread shows: ${AppRun.texts(sheet)}", AppRun.waitFor { AppRun.texts(sheet).contains("Placeholder comment on the stars.") })
        // Tapping a comment makes the next post a reply to it, which the banner confirms.
        AppRun.tap(sheet, "Placeholder comment on the stars.")
        assertTrue(AppRun.texts(sheet).toString(), "Replying to Sam Reader (tap to cancel)" in AppRun.texts(sheet))
        sheet.findViewById<android.widget.EditText>(resources.R.id.commentary_sheet_input).setText("Agreed")
        sheet.findViewById<View>(resources.R.id.commentary_sheet_post).performClick()
        val comments = { synchronized(server.store) { server.store.items["i1"]!!.comments.toList() } }
        // The parent's id is read from the store at once; the seeded comment is already there, so
        // no wait is needed.
        val parent = comments().first { it.text == "Placeholder comment on the stars." }.id
        // The reply must carry that id as its parent.
        assertTrue("the server keeps the reply under the comment", AppRun.waitFor { comments().any { it.text == "Agreed" && it.parent == parent } })
        assertTrue("the thread shows it", AppRun.waitFor { AppRun.texts(sheet).contains("Agreed") })
    }

    /** A story's menu offers to mute its source; the server keeps the mute and the source's stories leave the feed. */
    @Test
    fun muteSourceFromItemMenu() {
        val server = AppRun.startServer() // its own: the mute hides every seeded story from this user
        // finally stops this server even when an assertion fails.
        try {
            AppRun.pointAt(server)
            val detail = openStoryFromHome()
            signIn()
            detail.findViewById<View>(resources.R.id.item_action_bar_more_button).performClick()
            // The menu names the story's source domain in its mute row.
            clickText(latestDialogRoot(), "Mute news.example")
            assertTrue("the server keeps the mute", AppRun.waitFor { synchronized(server.store) { "news.example" in server.store.accounts[1001L]!!.stateData.toString() } })
            // A fresh science screen, opened after the mute.
            val again = science()
            // waitFor must run out the full five seconds without the story showing; a true result
            // fails the test.
            assertFalse("the source's stories are hidden", AppRun.waitFor(5) { AppRun.texts(again).contains(FIRST_STORY) })
        } finally {
            server.stop()
        }
    }

    /** "Save image" in a story's menu saves the image the server serves and tells the user. */
    @Test
    fun saveImageFromItemMenu() {
        AppRun.pointAt(server)
        // The device's media store, which the host lacks: the image's new row keeps the bytes written to it.
        val resolver = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().contentResolver)
        // The row under the primary external images collection that the suppliers below serve.
        val row = android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("1").build()
        val stored = java.io.ByteArrayOutputStream()
        // Resets the counter Robolectric draws inserted rows' ids from, before the app inserts the
        // image.
        resolver.setNextDatabaseIdForInserts(0)
        // Every stream opened for writing the row is the same buffer, so the bytes written collect
        // in stored.
        resolver.registerOutputStreamSupplier(row) { stored }
        // Each read gets a new stream over what has been written so far.
        resolver.registerInputStreamSupplier(row) { java.io.ByteArrayInputStream(stored.toByteArray()) }
        val detail = openStoryFromHome()
        detail.findViewById<View>(resources.R.id.item_action_bar_more_button).performClick()
        clickText(latestDialogRoot(), "Save image")
        // The toast text is the app's confirmation that the save finished.
        assertTrue("saved: ${ShadowToast.getTextOfLatestToast()}", AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Image saved" })
        // A non-empty buffer shows the image data was written to the row.
        assertTrue("the server's image is stored", stored.size() > 0)
        val notifications = shadowOf(detail.getSystemService(android.app.NotificationManager::class.java))
        // The app also posts a notification for the saved image.
        assertTrue("the saved-image notification shows", AppRun.waitFor { notifications.allNotifications.isNotEmpty() })
    }
}
