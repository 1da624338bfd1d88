/*
 * Robolectric tests cover flipping a story or a shared link into a magazine, creating a magazine
 * from the flip composer, the owner's magazine info and edit paths, and a feed scrolled past an ad
 * server with no fill. Each test runs against a fresh stub server. Most tests sign a fixture
 * account in, launch an activity, and then reach the UI in one of two ways. Classic views are
 * found through a walk of the visible view tree (views, find). Compose elements are found through
 * semantics nodes (composeNodes) and driven by invoking their semantics actions directly. Results
 * are checked in the server's store (magazine items, new magazines, short links, ad queries) and
 * in the latest toast.
 */
package jobs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.ads2.SignIn
import app.ads2.SignIn.SignInMethod
import flipboard.activities.SectionActivity
import flipboard.activities.ShareActivity
import app.ads2.Navigator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MagazineJobsTest {
    /**
     * A fresh server for each test, so magazines and items flipped in one test never show up in
     * another.
     */
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server


    /** The window of the dialog fragment tagged [tag] that [activity] shows. */
    private fun dialogView(activity: androidx.fragment.app.FragmentActivity, tag: String): View? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView

    /**
     * The type filter runs over visible views only, in depth-first order with each parent before
     * its children.
     */
    private inline fun <reified T : View> find(root: View): List<T> = views(root).filterIsInstance<T>()

    /** [root] and its visible descendants. */
    private fun views(root: View): List<View> {
        // A view that is not visible hides its whole subtree, so nothing under it is returned.
        if (root.visibility != View.VISIBLE) return emptyList()
        if (root !is ViewGroup) return listOf(root)
        // The root comes first, then each child's list in child order. A visible group holding a
        // visible button and a gone text gives group, button.
        return listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
    }

    /**
     * first throws if no magazine in the store has that title.
     */
    private fun magazine(title: String) = server.store.magazines.first { it.title == title }

    /** Taps the Compose element under [root] whose text or content description is [label]. */
    private fun tapCompose(root: View, label: String) {
        // A content description matches when one of its entries equals the label. A text matches
        // when one of its annotated strings equals the label exactly.
        val node = composeNodes(root).firstOrNull { n ->
                val c = n.config
                (c.contains(SemanticsProperties.ContentDescription) && label in c[SemanticsProperties.ContentDescription]) ||
                    (c.contains(SemanticsProperties.Text) && c[SemanticsProperties.Text].any { it.text == label })
            }
        assertNotNull("\"$label\" is on screen", node)
        // The node's click action is invoked directly, not through a touch; this throws if the
        // first match has no OnClick action.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The flip button of an opened story flips it into the user's magazine. */
    @Test
    fun storyIsFlippedIntoAMagazine() {
        // Flipping needs a signed-in account with magazines.
        AppRun.signIn("alexeditor", "password1")
        val news = "rss/https%3A%2F%2Fnews.example%2Ffeed"
        val feed = AppRun.launch(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), news, "toc"))
        // The story must be in the loaded feed before it is opened.
        assertTrue(AppRun.waitFor { "A placeholder story about a quiet harbour" in AppRun.texts(feed) })
        // The story screen is opened with the navigator's intent for that item of the feed.
        val story = AppRun.launch(SectionActivity::class.java, Navigator.intentFor(feed, "i4", news, "layout", false, null))
        tapCompose(story.window.decorView, story.getString(resources.R.string.flipDescription))
        // If the composer never opens, the latest toast is added to the failure message.
        assertTrue("the flip composer opens: " + ShadowToast.getTextOfLatestToast(), AppRun.waitFor { dialogView(story, "FlipDialog") != null })
        val composer = dialogView(story, "FlipDialog")
        assertTrue(AppRun.waitFor { "Stars and Stones" in AppRun.texts(composer!!) })
        // Picking the magazine row in the composer's list flips the story there.
        AppRun.tapRow(find<android.widget.ListView>(composer!!).first(), "Stars and Stones")
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Stars and Stones" })
        // The magazine's first item id leads to the stored item, whose source URL must be the
        // story's link.
        assertEquals("https://news.example/harbour", server.store.items[magazine("Stars and Stones").items.first()]!!.sourceURL)
    }

    /** A link shared from another app opens the flip composer; picking a magazine flips it there. */
    @Test
    fun sharedLinkIsFlippedIntoAMagazine() {
        AppRun.signIn("alexeditor", "password1")
        // The link sits inside other shared text; the checks below show that it alone becomes the
        // source URL, while the composer's typed text becomes the post text.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read: https://news.example/comet")
        val activity = AppRun.launch(ShareActivity::class.java, share)
        // This is checked right after the launch, with no wait, so the composer must already be
        // attached when launch returns.
        val composer = dialogView(activity, "FlipDialog")
        assertNotNull("the flip composer opens", composer)
        assertTrue(AppRun.texts(composer!!).toString(), AppRun.waitFor { "Stars and Stones" in AppRun.texts(composer) })
        // The first edit text in the composer takes the text posted with the link.
        find<android.widget.EditText>(composer).first().setText("A comet is coming")
        AppRun.tapRow(find<android.widget.ListView>(composer).first(), "Stars and Stones")
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Stars and Stones" })
        val posted = server.store.items[magazine("Stars and Stones").items.first()]!!
        assertEquals("https://news.example/comet", posted.sourceURL)
        assertEquals("A comet is coming", posted.text)
    }

    /** Types [text] into the [index]th Compose text field under [root]. */
    private fun typeCompose(root: View, index: Int, text: String) {
        // Text fields are the nodes that have a SetText action, counted in semantics order;
        // indexing past the last field throws.
        val field = composeNodes(root).filter { SemanticsActions.SetText in it.config }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    }

    /**
     * Compose content lives in views that implement RootForTest; their semantics trees are
     * flattened with merging on, so a node carries its merged children's text.
     */
    private fun composeNodes(root: View) = find<View>(root).filterIsInstance<androidx.compose.ui.node.RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /** "create a magazine" in the flip composer makes a new magazine on the server, and the link goes into it. */
    @Test
    fun magazineIsCreatedFromTheFlipComposer() {
        AppRun.signIn("alexeditor", "password1")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/comet")
        val activity = AppRun.launch(ShareActivity::class.java, share)
        val composer = dialogView(activity, "FlipDialog")!!
        // The create button is a classic Button, found by its label.
        find<android.widget.Button>(composer).first { it.text == activity.getString(resources.R.string.flip_create_magazine) }.performClick()
        // The new-magazine form is a separate dialog fragment, tagged CreateMag.
        assertTrue("the new-magazine dialog opens", AppRun.waitFor { dialogView(activity, "CreateMag") != null })
        val form = dialogView(activity, "CreateMag")!!
        // The form gets time to compose its text fields before typing starts; in this test, field
        // 0 takes the title and field 1 the description.
        AppRun.waitFor(2) { composeNodes(form).any { SemanticsActions.SetText in it.config } }
        typeCompose(form, 0, "Comet Watch")
        typeCompose(form, 1, "Tails and orbits")
        // The buttons (not the fields) in order: the top bar's close and save, then the privacy row.
        val buttons = { composeNodes(form).filter { SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config } }
        // Waits until at least close and save exist, so that index 1 below is save.
        AppRun.waitFor(1) { buttons().size >= 2 }
        buttons()[1].config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue("the server stores the magazine", AppRun.waitFor { server.store.magazines.any { it.title == "Comet Watch" } })
        val created = magazine("Comet Watch")
        // The new magazine must belong to the signed-in account, which the store keys as 1001.
        assertEquals(1001L, created.ownerId)
        assertEquals("Tails and orbits", created.description)
        // The link goes into the new magazine right after it is made.
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Comet Watch" })
        assertEquals("https://news.example/comet", server.store.items[created.items.first()]!!.sourceURL)
    }

    /**
     * Collects the text of every node; nodes without Text add nothing.
     */
    private fun composeTexts(root: View) = composeNodes(root).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Signs the owner in and opens their magazine [title]; returns the screen once the feed says who owns it. */
    private fun openOwnMagazine(title: String): Pair<SectionActivity, flipboard.service.Section> {
        AppRun.signIn("alexeditor", "password1")
        val id = magazine(title).remoteid
        val feed = AppRun.launch(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), id, "toc"))
        val user = flipboard.service.FlipboardManager.instance.user
        // This is the section object that the feed fills; isOwnedBy turning true shows the feed's
        // data, with its owner, has arrived.
        val section = user.findOrCreateSection(id, "magazine", null, null, null, false)
        assertTrue("the feed names its owner", AppRun.waitFor { section.isOwnedBy(user) })
        return feed to section
    }

    /**
     * The magazine cover's contributors action opens the owner's magazine
     * info: share and edit, the contributors listed when expanded, and an invite link to send.
     */
    @Test
    fun ownerMagazineInfoInvitesAndListsContributors() {
        val stars = magazine("Stars and Stones")
        // The second account becomes a contributor; this is written under the lock because the
        // server reads the store from its own threads.
        synchronized(server.store) { stars.contributors += 1002L }
        val (feed, _) = openOwnMagazine("Stars and Stones")
        val cover = { AppRun.find(feed.window.decorView) { it is app.section.cover.SectionCover } }
        assertTrue("the magazine's cover shows", AppRun.waitFor { cover() != null })
        // The action lists the contributors once they have loaded.
        AppRun.waitFor {
            // The click is repeated on each poll until the fragment exists, because the action
            // works only once contributors have loaded.
            cover()!!.findViewById<View>(app.R.id.section_cover_contributor_avatars).performClick()
            feed.supportFragmentManager.findFragmentByTag("magazine_info") != null
        }
        val info = dialogView(feed, "magazine_info")
        assertNotNull("the info dialog opens", info)
        assertTrue(composeTexts(info!!).toString(), AppRun.waitFor { composeTexts(info).containsAll(listOf("Share", "Edit", "Invite")) })
        // The Contributors label ends in a down-pointing triangle, and tapping it expands the
        // list.
        tapCompose(info, "Contributors \u25BE")
        // A large scroll on the first scrollable node brings the expanded contributor rows into
        // the semantics tree.
        composeNodes(info).first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 5000f)
        assertTrue(composeTexts(info).toString(), AppRun.waitFor { "Sam Reader" in composeTexts(info) })
        tapCompose(info, "Invite")
        assertTrue("the invite is shared", AppRun.waitFor { shadowOf(feed).peekNextStartedActivity() != null })
        // The invite goes out through a chooser; the intent it wraps carries the text that ends
        // with the short link.
        val text = shadowOf(feed).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The short-link key is whatever follows the last "/s/"; the store maps it to the full
        // link.
        val link = synchronized(server.store) { server.store.shortLinks[text.substringAfterLast("/s/")] }
        // The full link is the server base URL, then /section/, the encoded remote id, and the
        // magazine's invite token as a query parameter.
        assertEquals("${server.baseUrl}/section/${stubs.server.FlapStore.encode(stars.remoteid)}?inviteToken=${stars.inviteToken}", link)
    }

    /**
     * The owner, who has no profile picture yet, edits the magazine from the feed's
     * section switcher (its options, then "Edit magazine").
     */
    @Test
    fun ownerEditsMagazineFromTheSwitcher() {
        // Clearing the owner's image sets up the case of an owner with no profile picture.
        synchronized(server.store) { server.store.accounts[1001L]!!.image = null }
        val (feed, section) = openOwnMagazine("Stars and Stones")
        // The section switcher is shown directly as a dialog, for the section that openOwnMagazine
        // returned.
        flipboard.gui.section.FastSectionSwitcher(feed, section).show()
        val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(AppRun.texts(sheet).toString(), AppRun.waitFor { "Alex Editor" in AppRun.texts(sheet) })
        // The options button is found by a content description equal to the tile-options string.
        AppRun.find(sheet) { it.contentDescription == feed.getString(resources.R.string.toc_grid_tile_options) }!!.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        val list = AppRun.find(popup.contentView) { it is android.widget.ListView } as android.widget.ListView
        // The menu row is found by its title, which is the magazine's name followed by "options".
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as android.view.MenuItem).title == "Stars and Stones options" }, 0)
        // The options open another dialog, and "Edit magazine" is tapped in it.
        AppRun.tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView, feed.getString(resources.R.string.edit_magazine_title))
        assertTrue("the magazine editor opens", AppRun.waitFor { feed.supportFragmentManager.findFragmentByTag("edit_magazine") != null })
    }

    /** A feed asks the ad server the app's settings name for ads as it is scrolled; with no fill it keeps showing its items. */
    @Test
    fun feedKeepsItsItemsWhenTheAdServerHasNoFill() {
        // commit writes the flag before returning, so it is already set when home reads it.
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean(features.FeedFlags.PREF_FORCE_SPECIAL_FEED, true).commit()
        val home = AppRun.launch(flipboard.gui.board.HomeCarouselActivity::class.java,
            flipboard.gui.board.HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test"))
        val story = "A placeholder story about distant stars"
        assertTrue(AppRun.texts(home).toString(), AppRun.waitFor { story in AppRun.texts(home) })
        // The first RecyclerView that can scroll down is the one scrolled.
        val list = AppRun.find(home.window.decorView) { it is androidx.recyclerview.widget.RecyclerView && it.canScrollVertically(1) } as androidx.recyclerview.widget.RecyclerView
        // Scrolling half a screen down is expected to make the feed ask for ads.
        list.scrollBy(0, list.height / 2)
        // Waits until the store has recorded an ad query whose first element is "query".
        assertTrue("the ad server was asked", AppRun.waitFor { synchronized(server.store) { server.store.adQueries.any { it.first == "query" } } })
        // The condition never holds, so this only lets time pass for the ad reply.
        AppRun.waitFor(1) { false }
        // Scrolling a full height back up returns the list to its top, where the story was.
        list.scrollBy(0, -list.height)
        AppRun.waitFor(1) { false }
        // This is checked once, with no wait: the story must still be shown after the ad request
        // went unfilled.
        assertTrue(AppRun.texts(home).toString(), story in AppRun.texts(home))
    }
}
