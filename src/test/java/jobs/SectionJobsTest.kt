/*
 * Opens SectionActivity for several kinds of section id against the per-test server and checks
 * what each one shows and does. open builds the intent through SectionActivity.createIntent. shows
 * waits until every given text is on screen and reports the screen's texts on failure. Tests that
 * change follow or membership state sign in first, then read the result from the user's sections
 * or from the server's store under its lock.
 */
package jobs

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import app.topic.TopicHeaderView
import flipboard.activities.SectionActivity
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.item.PostItemPhone
import flipboard.service.FlipboardManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The section screen: reading a section's feed, a topic space, another user's profile, a community. */
@RunWith(RobolectricTestRunner::class)
class SectionJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server

    private fun open(sectionId: String): SectionActivity =
        AppRun.launch(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "toc"))

    /**
     * The check passes only when all the texts are shown at the same moment.
     */
    private fun shows(activity: Activity, vararg texts: String) {
        assertTrue(AppRun.texts(activity).toString(), AppRun.waitFor { AppRun.texts(activity).containsAll(texts.toList()) })
    }

    /** A section's feed shows its stories; tapping one opens it with its action bar. */
    @Test
    fun sectionItemOpens() {
        // A feed section, addressed by its URL-encoded feed id.
        val feed = open("rss/https%3A%2F%2Fnews.example%2Ffeed")
        shows(feed, "A placeholder story about distant stars")
        // The tap goes to the first story view found in the tree.
        AppRun.find(feed.window.decorView) { it is PostItemPhone }!!.performClick()
        val next = shadowOf(feed).nextStartedActivity
        assertNotNull("tapping a story opens it", next)
        @Suppress("UNCHECKED_CAST")
        val story = AppRun.launch(Class.forName(next.component!!.className) as Class<Activity>, next)
        shows(story, "A placeholder story about distant stars")
        assertNotNull(AppRun.find(story.window.decorView) { it is ItemActionBar })
    }

    /**
     * A topic with sub-topics opens as a topic space: its header lists them and follows the topic;
     * Following asks before it unfollows, and Cancel keeps the topic followed.
     */
    @Test
    fun topicSpaceFollows() {
        AppRun.signIn("alexeditor", "password1")
        val topic = open("flipboard/topic%2Fscience")
        shows(topic, "Science", "Astronomy", "Geology", "A placeholder story about distant stars")
        val header = AppRun.find(topic.window.decorView) { it is TopicHeaderView }!!
        // Searching only within the header keeps the tap away from any other Follow text on the
        // page.
        AppRun.tap(header, "Follow")
        val followed = { FlipboardManager.instance.user.sections.any { it.remoteId == "flipboard/topic%2Fscience" } }
        assertTrue(AppRun.waitFor { followed() })

        header.findViewById<View>(resources.R.id.following_button).performClick()
        // The negative button of the dialog tagged unfollow_confirmation is the Cancel answer.
        AppRun.pressDialogButton(topic, "unfollow_confirmation", DialogInterface.BUTTON_NEGATIVE)
        // The condition never holds, so this call only lets time pass before the check that the
        // topic is still followed.
        AppRun.waitFor(2) { false }
        assertTrue("cancelled, so still followed", followed())
    }

    /** Another user's profile shows their name, bio and followers. */
    @Test
    fun profileShowsTheUser() {
        // One account now follows 1002, so the profile should count 1 follower.
        synchronized(server.store) { server.store.accounts[1001L]!!.following += 1002L }
        val profile = open("flipboard/user%2F1002")
        shows(profile, "Sam Reader", "Reads everything about food.", "1 followers")
    }

    /** A community's Join button joins it: the user is among its members on the server. */
    @Test
    fun communityJoins() {
        val group = server.store.magazines.first { it.title == "Trail Walkers" }
        AppRun.signIn("alexeditor", "password1")
        // A community opens by its magazine's remote id.
        val community = open(group.remoteid)
        shows(community, "Trail Walkers", "Join")
        AppRun.tap(community.window.decorView, "Join")
        val sheet = ShadowDialog.getLatestDialog()
        assertNotNull("the join sheet opens", sheet)
        sheet.findViewById<View>(res.R.id.community_group_join_button).performClick()
        // Account 1001, signed in above, must appear among the group's members on the server.
        assertTrue("the server keeps the member", AppRun.waitFor { synchronized(server.store) { 1001L in group.members } })
        shows(community, "Joined")
    }
}
