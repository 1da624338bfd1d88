/*
 * Account tests that drive real activities under Robolectric and check both sides of each change.
 * The app side is the signed-in user in FlipboardManager.instance; the server side is
 * server.store, with its accounts, magic links and uploads. Each test gets its server from the
 * ServerPerTest rule and uses AppRun to launch screens, read visible texts, tap labels and poll.
 * Work that finishes on background threads is awaited with AppRun.waitFor, whose Boolean result is
 * asserted. Helpers bring a screen to a known page before a test goes on.
 */
package jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SignIn
import app.config2.AppProviders
import app.ads2.SignIn.SignInMethod
import flipboard.activities.AccountLoginActivity
import flipboard.activities.GenericActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import res.R.id
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Signing in and up (email, login link, other services), editing the profile, changing
 * email and password, and the account settings (private profile, log out), run through the app's
 * own screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()
    /**
     * This is read through the rule at each use, so it is whatever server the rule holds for the
     * running test.
     */
    private val server get() = serverRule.server
    /**
     * Robolectric's application for the current test, used as the context for intents and the
     * content resolver.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Returns the texts of the latest dialog only while it is still showing. A dismissed dialog,
     * or no dialog, gives an empty list, so a poll can't match text that is gone.
     */
    private fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { AppRun.texts(it) } ?: emptyList()

    /** The login screen as a feature opens it; "Continue with email" shows the email page. */
    private fun openEmailPage(): AccountLoginActivity {
        val login = AppRun.launch(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, false, false, "profile"))
        // The list of texts is the failure message, so a missing button shows what the screen had
        // instead.
        assertTrue(AppRun.texts(login).toString(), "Continue with email" in AppRun.texts(login))
        login.findViewById<View>(id.account_login_buttons_email).performClick()
        // The condition never holds, so this call only gives the switch to the email page time to
        // happen.
        AppRun.waitFor(1) { false }
        return login
    }

    /** Types [email] and taps Next; the app asks the server whether the email has an account. */
    private fun enterEmail(login: Activity, email: String) {
        login.findViewById<EditText>(id.account_login_username_or_email).setText(email)
        // The same Next button also submits the password later, in enterPassword.
        login.findViewById<View>(id.account_login_email_next).performClick()
        // The password field appears for a new email too, as signUpWithEmail relies on, so this
        // only shows the email step is done.
        assertTrue("the password field appears", AppRun.waitFor { login.findViewById<View>(id.account_login_password_layout).visibility == View.VISIBLE })
    }

    /**
     * Doesn't wait. Callers poll for the outcome they expect: a result code, an error dialog, or
     * the details page.
     */
    private fun enterPassword(login: Activity, password: String) {
        login.findViewById<EditText>(id.account_login_password).setText(password)
        login.findViewById<View>(id.account_login_email_next).performClick()
    }

    /**
     * Reads only the flipper's displayed page, so text from another page in the tree can't satisfy
     * a check.
     */
    private fun currentPageTexts(login: Activity): List<String> =
        AppRun.texts(login.findViewById<ViewFlipper>(id.account_login_view_flipper).currentView)

    /** An existing account signs in with its email and password; the screen returns a login. */
    @Test
    fun signInWithEmail() {
        val login = openEmailPage()
        enterEmail(login, "alex@example.com")
        enterPassword(login, "password1")
        // The screen finishing with RESULT_OK is the sign that sign-in completed.
        assertTrue("signed in", AppRun.waitFor { shadowOf(login).resultCode == Activity.RESULT_OK })
        // The account signed in here is the one the server stores under 1001L, as the other tests
        // read it.
        assertEquals("1001", FlipboardManager.instance.user.uid)
        // True tells the caller that an existing account was used, not a newly made one.
        assertTrue(shadowOf(login).resultIntent.getBooleanExtra("logged_into_existing_account", false))
    }

    /** The sign-in and the user's sections are kept for the app's next start. */
    @Test
    fun signInIsKeptForNextStart() {
        AppRun.signIn("alex@example.com", "password1")
        val old = FlipboardManager.instance
        // A topic section added after sign-in, to check that it is saved too.
        old.user.addSection(flipboard.service.Section(flipboard.model.TocSection("flipboard/topic%2Fscience", "topic")))
        // A fixed wait with a never-true condition, which gives the save time to finish before the
        // second manager reads it.
        AppRun.waitFor(2) { false }
        // A second manager, built from the first one's repositories, must load the same user and
        // section back.
        val next = AppProviders.createFlipboardManager(app, emptyList(), old.branchRepository, old.userRepository)
        assertEquals("1001", next.user.uid)
        assertNotNull(next.user.findSection("flipboard/topic%2Fscience"))
    }

    /** A wrong password keeps the user signed out and shows the app's login error with the server's reason. */
    @Test
    fun wrongPasswordShowsError() {
        val login = openEmailPage()
        enterEmail(login, "alex@example.com")
        enterPassword(login, "not-the-password")
        // Polls for the dialog title first, then checks that the server's reason is in the same
        // dialog.
        assertTrue(dialogTexts().toString(), AppRun.waitFor { "Couldn't log in" in dialogTexts() })
        assertTrue(dialogTexts().toString(), "Wrong password" in dialogTexts())
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
    }

    /** A new email signs up, then the details page saves the name on the new account. */
    @Test
    fun signUpWithEmail() {
        val login = openEmailPage()
        enterEmail(login, "new.reader@example.com")
        // A new email goes through the same password step, which here signs up instead of signing
        // in.
        enterPassword(login, "secret123")
        // The details page appearing marks the sign-up as done.
        assertTrue(currentPageTexts(login).toString(), AppRun.waitFor { "Tell us about yourself" in currentPageTexts(login) })
        // Checked only after the page appears, by which point the sign-up has gone through.
        val account = server.store.findAccount("new.reader@example.com")
        assertNotNull("the server made the account", account)
        login.findViewById<EditText>(id.account_login_full_name).setText("Nova Reader")
        login.findViewById<EditText>(id.account_login_bio).setText("Reads about the sea.")
        login.findViewById<View>(id.account_login_details_next).performClick()
        // Polls the server record until the name arrives. The bio is then checked once.
        assertTrue("the details are saved", AppRun.waitFor { account!!.realName == "Nova Reader" })
        assertEquals("Reads about the sea.", account!!.description)
        // The screen returns RESULT_OK only after the details are saved.
        assertTrue(AppRun.waitFor { shadowOf(login).resultCode == Activity.RESULT_OK })
    }

    /** "Email me a login link" shows "Check your email"; the emailed link, tapped, signs in and opens the app. */
    @Test
    fun signInWithLoginLink() {
        val login = openEmailPage()
        enterEmail(login, "alex@example.com")
        // The login-link button takes the place of the password step.
        login.findViewById<View>(id.account_login_email_login_link).performClick()
        assertTrue(currentPageTexts(login).toString(), AppRun.waitFor { "Check your email" in currentPageTexts(login) })
        // The server keeps the sent links keyed by email, and the test reads the link from there.
        val link = server.store.magicLinks["alex@example.com"]
        assertNotNull("the server sent a link", link)

        // AppRun.openLink resolves the link to the intent the app would receive, and that intent
        // must target the login screen.
        val linkIntent = AppRun.openLink(link!!)
        assertEquals(AccountLoginActivity::class.java.name, linkIntent?.component?.className)
        // A second login screen, started by the link's intent, completes the sign-in.
        val linkLogin = AppRun.launch(AccountLoginActivity::class.java, linkIntent)
        assertTrue("signed in", AppRun.waitFor { FlipboardManager.instance.user.uid == "1001" })
        // waitFor returns whether the condition came true, so its value is what gets asserted.
        val next = AppRun.waitFor { shadowOf(linkLogin).peekNextStartedActivity() != null }
        assertTrue("the app opens", next)
        // nextStartedActivity takes the intent off the queue, unlike the peek used while polling.
        val opened = shadowOf(linkLogin).nextStartedActivity.component?.className
        // Any of the three start screens is accepted.
        assertTrue("$opened", opened in setOf(LaunchActivity::class.java.name, HomeCarouselActivity::class.java.name, TabletTocActivity::class.java.name))
    }

    /** Other sign-in services are not available here: the app says it couldn't log in and stays signed out. */
    @Test
    fun ssoSignInNotAvailable() {
        val login = AppRun.launch(AccountLoginActivity::class.java, AccountLoginActivity.createIntent(app, false, false, "profile"))
        assertTrue(AppRun.texts(login).toString(), "Continue with Facebook" in AppRun.texts(login))
        login.findViewById<View>(id.account_login_buttons_facebook).performClick()
        // The failed attempt shows the same error dialog title as a wrong password, but with a
        // generic reason.
        assertTrue(dialogTexts().toString(), AppRun.waitFor { "Couldn't log in" in dialogTexts() })
        assertTrue(dialogTexts().toString(), "Something went wrong. Please try again later." in dialogTexts())
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
    }

    /** The edit-profile screen shows the account and saves a new name and bio. */
    @Test
    fun editProfile() {
        // Signs in by username. The account is the one stored under 1001L.
        AppRun.signIn("alexeditor", "password1")
        val screen = AppRun.launch(UpdateAccountActivity::class.java)
        val name = screen.findViewById<EditText>(id.update_account_name)
        // The name field is already filled from the account before any edit.
        assertEquals("Alex Editor", name.text.toString())
        name.setText("Alex Writer")
        screen.findViewById<EditText>(id.update_account_bio).setText("Stories about stones.")
        // The action bar button saves the profile, and the screen then closes.
        screen.findViewById<View>(id.update_account_action_bar_button).performClick()
        val account = server.store.accounts[1001L]!!
        assertTrue("saved on the server", AppRun.waitFor { account.realName == "Alex Writer" })
        assertEquals("Stories about stones.", account.description)
        assertTrue("the screen closes", AppRun.waitFor { screen.isFinishing })
    }

    /** "Choose photo" uploads the picked image as the avatar; saving the profile keeps it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chooseAvatarPhoto() {
        AppRun.signIn("alexeditor", "password1")
        val account = server.store.accounts[1001L]!!
        // The image before the upload, kept to tell the new image apart from it.
        val before = account.image
        val photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        // A 300x300 JPEG encoded in memory; these are the bytes the picked photo will return.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Robolectric's content resolver answers each open of this URI with a new stream over
        // those bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }
        val screen = AppRun.launch(UpdateAccountActivity::class.java)
        // Tapping the avatar shows a dialog that lists the photo options.
        screen.findViewById<View>(id.update_account_avatar).performClick()
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Finds the row whose only text is "Choose photo". first throws if no row matches.
        val choose = (0 until options.adapter.count).first { AppRun.texts(options.adapter.getView(it, null, options)) == listOf("Choose photo") }
        options.performItemClick(null, choose, choose.toLong())
        // The picker request the app started, taken from Robolectric's record of started
        // activities.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick?.intent?.action)
        // Delivers the picker's answer with the photo's URI, as if the user had chosen it.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        // The upload counts once the account's image has changed and is one of the server's
        // uploads. The latest toast goes into the message to show any error.
        assertTrue("uploaded: ${ShadowToast.getTextOfLatestToast()}", AppRun.waitFor { account.image != before && account.image in server.store.uploads })
        val uploaded = account.image
        screen.findViewById<View>(id.update_account_action_bar_button).performClick()
        assertTrue("the screen closes", AppRun.waitFor { screen.isFinishing })
        // Saving the profile keeps the uploaded image instead of resetting it.
        assertEquals(uploaded, account.image)
        // The app's own account record carries the same image.
        assertEquals(uploaded, FlipboardManager.instance.user.getAccount("flipboard")?.profileImageUrl)
    }

    /** Settings -> Account, as the settings screen opens it for a signed-in user. */
    private fun openAccountSettings(): Activity {
        val settings = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(app))
        // Waits with a limit of 2 for either the Account entry or the account page itself.
        AppRun.waitFor(2) { "Account" in AppRun.texts(settings) || "Log out" in AppRun.texts(settings) }
        // Taps Account only when the account page isn't already shown.
        if ("Log out" !in AppRun.texts(settings)) AppRun.tap(settings.window.decorView, "Account")
        assertTrue(AppRun.texts(settings).toString(), AppRun.waitFor { "Log out" in AppRun.texts(settings) })
        return settings
    }



    /** Account settings -> Change email: the new email is stored once the password confirms it. */
    @Test
    fun changeEmail() {
        AppRun.signIn("alexeditor", "password1")
        val settings = openAccountSettings()
        AppRun.tap(settings.window.decorView, "Change email")
        // The settings screen starts change email as a GenericActivity. The intent is checked,
        // then launched.
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(GenericActivity::class.java.name, intent?.component?.className)
        val screen = AppRun.launch(GenericActivity::class.java, intent)
        // The current email is shown before any change.
        assertTrue(AppRun.texts(screen).toString(), "alex@example.com" in AppRun.texts(screen))
        screen.findViewById<EditText>(id.change_email_new).setText("alex.new@example.com")
        screen.findViewById<EditText>(id.change_email_password).setText("password1")
        screen.findViewById<View>(id.change_email_button).performClick()
        assertTrue("stored", AppRun.waitFor { server.store.accounts[1001L]!!.email == "alex.new@example.com" })
        // The password is still the old one; only the email changed.
        assertEquals("password1", server.store.accounts[1001L]!!.password)
        assertTrue("the screen closes", AppRun.waitFor { screen.isFinishing })
    }

    /** A wrong password does not change the email (nor the password); the app shows the server's reason. */
    @Test
    fun changeEmailWrongPassword() {
        AppRun.signIn("alexeditor", "password1")
        // Launched directly with its intent instead of through settings. The fields used below are
        // the change-email ones.
        val screen = AppRun.launch(GenericActivity::class.java, GenericActivity.createIntent(app, 1))
        screen.findViewById<EditText>(id.change_email_new).setText("alex.new@example.com")
        screen.findViewById<EditText>(id.change_email_password).setText("guess")
        screen.findViewById<View>(id.change_email_button).performClick()
        // The server's reason reaches the user as a toast.
        assertTrue("the app says why", AppRun.waitFor { ShadowToast.getTextOfLatestToast() == "Wrong password" })
        // Neither the email nor the password changed on the server.
        assertEquals("alex@example.com", server.store.accounts[1001L]!!.email)
        assertEquals("password1", server.store.accounts[1001L]!!.password)
        // The screen stays open after the failure.
        assertFalse(screen.isFinishing)
    }

    /** Account settings -> Update password changes the password on the server. */
    @Test
    fun changePassword() {
        AppRun.signIn("alexeditor", "password1")
        val settings = openAccountSettings()
        AppRun.tap(settings.window.decorView, "Update password")
        val intent = shadowOf(settings).nextStartedActivity
        val screen = AppRun.launch(GenericActivity::class.java, intent)
        screen.findViewById<EditText>(id.update_password_existing).setText("password1")
        screen.findViewById<EditText>(id.update_password_new).setText("newpass123")
        screen.findViewById<View>(id.update_password_button).performClick()
        // Polls the server until the new password is stored.
        assertTrue("stored", AppRun.waitFor { server.store.accounts[1001L]!!.password == "newpass123" })
        assertTrue("the screen closes", AppRun.waitFor { screen.isFinishing })
    }

    /** The private-profile switch asks first, then makes the profile private on the server, and public again. */
    @Test
    fun privateProfileSwitch() {
        AppRun.signIn("alexeditor", "password1")
        val settings = openAccountSettings()
        AppRun.tap(settings.window.decorView, "Private profile")
        // The switch asks for confirmation before any change reaches the server.
        assertTrue(dialogTexts().toString(), AppRun.waitFor { "Make private?" in dialogTexts() })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue("stored", AppRun.waitFor { server.store.accounts[1001L]!!.privateProfile })
        // A pause with a never-true condition before settings are reopened.
        AppRun.waitFor(1) { false }
        // Settings opened anew must read the private state back from the account.
        val again = openAccountSettings()
        // Takes the first CompoundButton on the page as the private-profile switch. The cast fails
        // if none is found.
        val switch = AppRun.find(again.window.decorView) { it is android.widget.CompoundButton } as android.widget.CompoundButton
        assertTrue("the next visit shows the profile is private", switch.isChecked)

        AppRun.tap(again.window.decorView, "Private profile")
        // Turning the switch off asks for confirmation with the opposite title.
        assertTrue(dialogTexts().toString(), AppRun.waitFor { "Make public?" in dialogTexts() })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue("public again", AppRun.waitFor { !server.store.accounts[1001L]!!.privateProfile })
    }

    /** Log out asks first, then signs the user out and restarts the app. */
    @Test
    fun logOut() {
        AppRun.signIn("alexeditor", "password1")
        val settings = openAccountSettings()
        AppRun.tap(settings.window.decorView, "Log out")
        // The confirmation text starts with "Log out of" and continues, so a prefix match is used.
        assertTrue(dialogTexts().toString(), AppRun.waitFor { dialogTexts().any { it.startsWith("Log out of") } })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue("signed out", AppRun.waitFor { !FlipboardManager.instance.user.isLoggedIn })
        // Any started activity counts as the restart.
        assertNotNull("the app restarts", shadowOf(settings).nextStartedActivity)
    }
}
