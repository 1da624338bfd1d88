/*
 * Screen presenter that lets the user change the email of their flipboard account by logging in
 * with the new email and their password. The constructor fills in the current email and adds
 * watchers that set field errors. The same watchers enable the submit button only when both fields
 * are filled and show no error. Submitting, by button or by keyboard Done/Enter, runs the login on
 * an IO thread and handles the reply on the main thread. On success, and only when the Google
 * sign-in helper exists, verifyEmail and then verifyPassword run before the activity finishes.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.events.DefaultObserver
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import resources.R
import signin.GoogleSignInHandler
import signin.SignInHelper
import extensions.getColorCompat
import util.hideKeyboard
import extensions.observeOnMain
import extensions.subscribeOnIo

class ChangeEmailPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    override val title = activity.getString(R.string.change_email)

    override val sourceId: String
        get() = pageName

    override val view: View?
        get() = contentView

    private val pageName = "change_email"

    /**
     * Inflated with no parent; the root is handed out through the view property.
     */
    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.change_email, null)
    private val currentEmailEditText = contentView.findViewById<TextView>(R.id.change_email_current)
    private val newEmailLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_new_input_layout)
    private val newEmailEditText = contentView.findViewById<TextView>(R.id.change_email_new)
    private val passwordLayout = contentView.findViewById<TextInputLayout>(R.id.change_email_password_input_layout)
    private val passwordEditText = contentView.findViewById<TextView>(R.id.change_email_password)
    private val submitButton = contentView.findViewById<IconButton>(R.id.change_email_button)

    private val disabledBackgroundColor = activity.getColorCompat(R.color.fl_accent_color_inactive)
    private val enabledBackgroundColor = activity.getColorCompat(R.color.cn_sign_in_background_color)
    private val enabledTextColor = activity.getColorCompat(R.color.white)
    private val disabledTextColor = activity.getColorCompat(R.color.fl_text_color_disabled)

    /**
     * Null when Google sign-in isn't available; a successful login then finishes at once, and
     * activity results go nowhere.
     */
    private val helper: SignInHelper? = if (GoogleSignInHandler.isAvailable(activity)) SignInHelper(activity) else null
    /**
     * Read once at construction, so after the login it still holds the old email, which
     * verifyEmail later receives; null when there is no flipboard account.
     */
    private val accountEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email
    private val requiredError = activity.getString(R.string.create_account_reason_required)
    private val invalidEmailError = activity.getString(R.string.create_account_reason_invalid_email)

    init {
        currentEmailEditText.text = accountEmail
        newEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                // Checks run in order, so blank text gets the required message before the pattern
                // check, and retyping the email shown as current is rejected with the
                // invalid-email message.
                newEmailLayout.error = when {
                    str.isBlank() -> requiredError
                    !Patterns.EMAIL_ADDRESS.matcher(str).matches() -> invalidEmailError
                    str == accountEmail -> invalidEmailError
                    else -> null
                }
            }
        })
        passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val str = editable.toString()
                passwordLayout.error = if (str.isBlank()) requiredError else null
            }
        })
        // Added after the two per-field watchers, and TextView calls watchers in the order added,
        // so this reads the errors already set for the same edit.
        val watcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val hasEmail = !newEmailEditText.text.isBlank()
                val hasPassword = !passwordEditText.text.isBlank()
                val hasError = newEmailLayout.error != null || passwordLayout.error != null
                updateSubmitButton(hasEmail && hasPassword && !hasError)
            }
        }
        newEmailEditText.addTextChangedListener(watcher)
        passwordEditText.addTextChangedListener(watcher)
        val editorListener = TextView.OnEditorActionListener { view, actionId, event ->
            onEditorAction(view, actionId, event)
        }
        newEmailEditText.setOnEditorActionListener(editorListener)
        passwordEditText.setOnEditorActionListener(editorListener)
        submitButton.setOnClickListener {
            submit()
        }

        // Starts disabled because no watcher has run yet.
        updateSubmitButton(false)
    }

    /**
     * Forwards activity results to the sign-in helper when one exists.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        helper?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Repeats the watcher's enable test and also requires Done or an Enter key event. Returning
     * false when nothing is sent leaves the key to default handling; e.g. Done with a blank
     * password returns false.
     */
    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val hasEmail = !newEmailEditText.text.isBlank()
        val hasPassword = !passwordEditText.text.isBlank()
        val hasError = newEmailLayout.error != null || passwordLayout.error != null
        val handled = actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
        val submit = hasEmail && hasPassword && !hasError && handled
        if (submit) {
            submit()
        }
        return submit
    }

    /**
     * Shared by the button and the editor action, so this clickable check guards both paths.
     */
    private fun submit() {
        if (!submitButton.isClickable) {
            return
        }
        hideKeyboard(contentView)
        submitButton.setLoadingText(activity.getString(R.string.login_button_loading))
        val password = passwordEditText.text.toString()
        // Logs in with the new email and the entered password; subscribeOnIo keeps the request off
        // the main thread and observeOnMain lets both handlers touch views.
        val login = FlipboardManager.instance.flapClient.userService.loginWithEmail(newEmailEditText.text.toString(), password).run {
            subscribeOnIo()
            .observeOnMain()
            .doOnNext(LoginResultHandler(password))
            .doOnError(LoginErrorHandler())
        }
        // Subscribing starts the request; the real result and error work happens in the doOnNext
        // and doOnError steps.
        login.subscribe(DefaultObserver())
    }

    /**
     * Sets the enabled state and both colors together so the look matches whether the button can
     * be used.
     */
    private fun updateSubmitButton(enable: Boolean) {
        submitButton.isEnabled = enable
        if (enable) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }

    /**
     * On success refreshes the user's services and re-reads the flipboard account email from them;
     * on failure shows a message and restores the button.
     */
    private inner class LoginResultHandler constructor(private val password: String) : (UserInfo) -> Unit {
        override fun invoke(userInfo: UserInfo) {
            if (userInfo.success) {
                FlipboardManager.instance.user.updateServices(userInfo.myServices)
                val newEmail = FlipboardManager.instance.user.getAccount("flipboard")?.email
                // Without a helper or either email the verify chain can't run, so the screen just
                // closes.
                if (helper == null || accountEmail.isNullOrBlank() || newEmail.isNullOrBlank()) {
                    activity.finish()
                } else {
                    helper.verifyEmail(accountEmail, ChangeEmailConfirmHandler(newEmail, password))
                }
            } else {
                var message = userInfo.errormessage
                // No connection overrides any server message; otherwise a blank server message
                // falls back to the generic change-email error.
                if (!FlipboardManager.instance.networkManager.isConnected()) {
                    message = activity.getString(R.string.no_network_connection)
                } else if (message.isNullOrBlank()) {
                    message = activity.getString(R.string.change_email_error)
                }
                activity.toaster.show(message)
                submitButton.resetLoading()
            }
        }

        /**
         * Receives the verifyEmail outcome: true continues to verifyPassword with the new email
         * and password, false closes the screen.
         */
        private inner class ChangeEmailConfirmHandler constructor(private val email: String, private val password: String) : (Boolean) -> Unit {

            override fun invoke(result: Boolean) {
                if (result) {
                    // The activity finishes from ChangeEmailFinishAction once verifyPassword calls
                    // it back.
                    helper?.verifyPassword(activity, email, password, 3000, ChangeEmailFinishAction())
                } else {
                    activity.finish()
                }
            }

            private inner class ChangeEmailFinishAction : () -> Unit {
                override fun invoke() {
                    activity.finish()
                }
            }
        }
    }

    /**
     * Stream errors only restore the button; no message is shown here.
     */
    private inner class LoginErrorHandler : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            submitButton.resetLoading()
        }
    }
}
