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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.server.FlapServer

@RunWith(RobolectricTestRunner::class)
class MagazineJobsTest {
    private lateinit var server: FlapServer

    @Before
    fun start() {
        server = AppRun.startServer()
        AppRun.pointAt(server)
    }

    @After
    fun stop() = server.stop()


    /** The window of the dialog fragment tagged [tag] that [activity] shows. */
    private fun dialogView(activity: androidx.fragment.app.FragmentActivity, tag: String): View? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView

    private inline fun <reified T : View> find(root: View): List<T> = views(root).filterIsInstance<T>()

    /** [root] and its visible descendants. */
    private fun views(root: View): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        if (root !is ViewGroup) return listOf(root)
        return listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
    }

    /** Taps the row of [list] that shows [text]. */
    private fun tapRow(list: android.widget.ListView, text: String) {
        val adapter = list.adapter
        val position = (0 until adapter.count).first { adapter.getItem(it).toString() == text }
        list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, adapter.getItemId(position))
    }

    private fun magazine(title: String) = server.store.magazines.first { it.title == title }

    /** Taps the Compose element under [root] whose text or content description is [label]. */
    private fun tapCompose(root: View, label: String) {
        val node = composeNodes(root).firstOrNull { n ->
                val c = n.config
                (c.contains(SemanticsProperties.ContentDescription) && label in c[SemanticsProperties.ContentDescription]) ||
                    (c.contains(SemanticsProperties.Text) && c[SemanticsProperties.Text].any { it.text == label })
            }
        assertNotNull("\"$label\" is on screen", node)
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Job 18: the flip button of an opened story flips it into the user's magazine. */
    @Test
    fun storyIsFlippedIntoAMagazine() {
        AppRun.signIn("alexeditor", "password1")
        val news = "rss/https%3A%2F%2Fnews.example%2Ffeed"
        val feed = AppRun.launch(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), news, "toc"))
        assertTrue(AppRun.waitFor { "A placeholder story about a quiet harbour" in AppRun.texts(feed) })
        val story = AppRun.launch(SectionActivity::class.java, Navigator.intentFor(feed, "i4", news, "layout", false, null))
        tapCompose(story.window.decorView, story.getString(resources.R.string.flipDescription))
        assertTrue("the flip composer opens: " + ShadowToast.getTextOfLatestToast(), AppRun.waitFor { dialogView(story, "FlipDialog") != null })
        val composer = dialogView(story, "FlipDialog")
        assertTrue(AppRun.waitFor { "Stars and Stones" in AppRun.texts(composer!!) })
        tapRow(find<android.widget.ListView>(composer!!).first(), "Stars and Stones")
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Stars and Stones" })
        assertEquals("https://news.example/harbour", server.store.items[magazine("Stars and Stones").items.first()]!!.sourceURL)
    }

    /** Job 19: a link shared from another app opens the flip composer; picking a magazine flips it there. */
    @Test
    fun sharedLinkIsFlippedIntoAMagazine() {
        AppRun.signIn("alexeditor", "password1")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read: https://news.example/comet")
        val activity = AppRun.launch(ShareActivity::class.java, share)
        val composer = dialogView(activity, "FlipDialog")
        assertNotNull("the flip composer opens", composer)
        assertTrue(AppRun.texts(composer!!).toString(), AppRun.waitFor { "Stars and Stones" in AppRun.texts(composer) })
        find<android.widget.EditText>(composer).first().setText("A comet is coming")
        tapRow(find<android.widget.ListView>(composer).first(), "Stars and Stones")
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Stars and Stones" })
        val posted = server.store.items[magazine("Stars and Stones").items.first()]!!
        assertEquals("https://news.example/comet", posted.sourceURL)
        assertEquals("A comet is coming", posted.text)
    }

    /** Types [text] into the [index]th Compose text field under [root]. */
    private fun typeCompose(root: View, index: Int, text: String) {
        val field = composeNodes(root).filter { SemanticsActions.SetText in it.config }[index]
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
    }

    private fun composeNodes(root: View) = find<View>(root).filterIsInstance<androidx.compose.ui.node.RootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    /** Job 20: "create a magazine" in the flip composer makes a new magazine on the server, and the link goes into it. */
    @Test
    fun magazineIsCreatedFromTheFlipComposer() {
        AppRun.signIn("alexeditor", "password1")
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example/comet")
        val activity = AppRun.launch(ShareActivity::class.java, share)
        val composer = dialogView(activity, "FlipDialog")!!
        find<android.widget.Button>(composer).first { it.text == activity.getString(resources.R.string.flip_create_magazine) }.performClick()
        assertTrue("the new-magazine dialog opens", AppRun.waitFor { dialogView(activity, "CreateMag") != null })
        val form = dialogView(activity, "CreateMag")!!
        AppRun.waitFor(2) { composeNodes(form).any { SemanticsActions.SetText in it.config } }
        typeCompose(form, 0, "Comet Watch")
        typeCompose(form, 1, "Tails and orbits")
        // The buttons (not the fields) in order: the top bar's close and save, then the privacy row.
        val buttons = { composeNodes(form).filter { SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config } }
        AppRun.waitFor(1) { buttons().size >= 2 }
        buttons()[1].config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue("the server stores the magazine", AppRun.waitFor { server.store.magazines.any { it.title == "Comet Watch" } })
        val created = magazine("Comet Watch")
        assertEquals(1001L, created.ownerId)
        assertEquals("Tails and orbits", created.description)
        assertTrue(AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Flipped into Comet Watch" })
        assertEquals("https://news.example/comet", server.store.items[created.items.first()]!!.sourceURL)
    }

    /** Job 21: the magazine cover's contributors action opens the magazine's info dialog with its contributors. */
    @Test
    fun magazineCoverOpensInfoWithContributors() {
        val stars = magazine("Stars and Stones")
        synchronized(server.store) { stars.contributors += 1002L }
        AppRun.signIn("alexeditor", "password1")
        val feed = AppRun.launch(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), stars.remoteid, "toc"))
        val cover = { AppRun.find(feed.window.decorView) { it is app.section.cover.SectionCover } }
        assertTrue("the magazine's cover shows", AppRun.waitFor { cover() != null })
        // The action lists the contributors once they have loaded.
        AppRun.waitFor {
            cover()!!.findViewById<View>(app.R.id.section_cover_contributor_avatars).performClick()
            feed.supportFragmentManager.findFragmentByTag("magazine_info") != null
        }
        val info = feed.supportFragmentManager.findFragmentByTag("magazine_info") as? flipboard.gui.MagazineInfoDialog
        assertNotNull("the info dialog opens", info)
        val contributors = androidx.lifecycle.ViewModelProvider(info!!)[flipboard.gui.MagazineInfoViewModel::class.java].contributors
        assertTrue(AppRun.waitFor { contributors.value.any { it.authorDisplayName == "Sam Reader" } })
    }
}
