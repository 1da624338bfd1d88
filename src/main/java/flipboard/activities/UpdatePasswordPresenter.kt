/*
 * Drives a change-password screen built from an inflated layout. Per-field text watchers set
 * inline errors, and a shared watcher enables the update button only when both fields are filled
 * and error-free. The Done or Enter key or a button click submits the pair through the user
 * service. On success the new password is offered to Smart Lock when available before the activity
 * finishes; on failure a toast explains why and the button is reset for another try.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.events.DefaultObserver
import extensions.*
import util.hideKeyboard
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import flipboard.service.ConfigSettingProvider
import flipboard.service.FlipboardManager
import resources.R
import signin.GoogleSignInHandler
import signin.SmartLockSignInHandler

class UpdatePasswordPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    override val title = activity.getString(R.string.update_password)
    override val sourceId = "update_password"

    /**
     * Inflated with no parent, which the lint suppression covers; the view is handed out through
     * the view property.
     */
    @SuppressLint("InflateParams")
    private val contentView: View =
        LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    override val view: View
        get() = contentView
    private val existingInputLayout = contentView.findViewById<TextInputLayout>(R.id.update_password_existing_input_layout)
    private val existingPasswordEditText = contentView.findViewById<EditText>(R.id.update_password_existing)
    private val newInputLayout = contentView.findViewById<TextInputLayout>(R.id.update_password_new_input_layout)
    private val newPasswordEditText = contentView.findViewById<EditText>(R.id.update_password_new)
    private val updateButton = contentView.findViewById<IconButton>(R.id.update_password_button)
    private val disabledButtonColor = colorOf(activity, R.color.button_background_disabled)
    private val enabledButtonColor = colorOf(activity, R.color.button_background_enabled)
    private val enabledTextColor = colorOf(activity, R.color.button_text_enabled)
    private val disabledTextColor = colorOf(activity, R.color.button_text_disabled)
    /**
     * Null when Google sign-in is unavailable, in which case a successful change just finishes the
     * activity.
     */
    private val smartLock: SmartLockSignInHandler? =
        if (GoogleSignInHandler.isAvailable(activity)) SmartLockSignInHandler(activity) else null
    private val reasonRequired = activity.getString(R.string.account_reason_required)
    /**
     * Formatted once at construction with the configured minimum length.
     */
    private val passwordLengthError = activity.getString(
        R.string.error_password_length_min, ConfigSettingProvider.setting.passwordMinLength
    )

    init {
        // The existing password is only checked for being blank, not for length.
        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val existingPasswordString = editable.toString()
                existingInputLayout.error = when {
                    existingPasswordString.isBlank() -> reasonRequired
                    else -> null
                }
            }
        })

        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val newPasswordString = editable.toString()
                // Blank takes priority over length: if the minimum were 6, "   " gives
                // reasonRequired and "abc" gives passwordLengthError.
                newInputLayout.error = when {
                    newPasswordString.isBlank() -> reasonRequired
                    newPasswordString.length < ConfigSettingProvider.setting.passwordMinLength -> passwordLengthError
                    else -> null
                }
            }
        })

        // Registered after the per-field watchers, and TextView notifies watchers in the order
        // they were added, so this one reads errors that were already updated for the same edit.
        val updateButtonStateWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val readyForSubmission = existingPasswordEditText.text.isNotBlank()
                        && newPasswordEditText.text.isNotBlank()
                // Example: existing "x" and new "ab" with a minimum of 6 leaves an error on the
                // new field, so the button is disabled.
                updateButtonState(readyForSubmission
                        && existingInputLayout.error == null
                        && newInputLayout.error == null
                )
            }
        }
        existingPasswordEditText.addTextChangedListener(updateButtonStateWatcher)
        newPasswordEditText.addTextChangedListener(updateButtonStateWatcher)

        existingPasswordEditText.setOnEditorActionListener(::onEditorAction)
        newPasswordEditText.setOnEditorActionListener(::onEditorAction)
        updateButton.setOnClickListener(::onButtonClick)

        // Starts disabled because both fields are empty and no error is shown until text changes.
        updateButtonState(false)
    }

    private fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // event is null for plain IME actions and non-null for key presses such as a hardware
        // Enter.
        val clickedEnter = (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)

        // The errors start null on an untouched form, so this check alone can pass;
        // submitPasswordChange still refuses unless the button is enabled.
        if ((actionId == EditorInfo.IME_ACTION_DONE || clickedEnter)
            && existingInputLayout.error == null
            && newInputLayout.error == null
        ) {
            submitPasswordChange()
            // Returning true consumes the action so the keyboard does not handle it further.
            return true
        }
        return false
    }

    private fun onButtonClick(view: View) {
        submitPasswordChange()
    }

    private fun submitPasswordChange() {
        // The enabled state is the single gate for both submit paths.
        if (updateButton.isEnabled) {
            updateButton.setLoading(activity.getString(R.string.verifying))
            val passwordString = newPasswordEditText.text.toString()
            // The request runs on an IO thread and its results are handled on the main thread.
            // LoginResultHandler receives each response, and ErrorHandler handles thrown errors.
            FlipboardManager.instance.flapClient.userService
                .changePassword(existingPasswordEditText.text.toString(), passwordString)
                .observeOnMain()
                .subscribeOnIo()
                .doOnNext(LoginResultHandler(passwordString))
                .doOnError(ErrorHandler())
                .subscribe(DefaultObserver())
        }
    }

    /**
     * Text and tint colors are switched together with the enabled flag so the look always matches
     * the state.
     */
    private fun updateButtonState(isEnabled: Boolean) {
        updateButton.isEnabled = isEnabled
        if (isEnabled) {
            updateButton.setTextColor(enabledTextColor)
            updateButton.setBackgroundTintColor(enabledButtonColor)
        } else {
            updateButton.setTextColor(disabledTextColor)
            updateButton.setBackgroundTintColor(disabledButtonColor)
        }
    }

    /**
     * Forwards activity results to Smart Lock when it exists; otherwise they are ignored.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        smartLock?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Keeps the password that was sent so Smart Lock saves that value, not whatever the field
     * holds later.
     */
    private inner class LoginResultHandler(private val newPassword: String) : (FlipboardBaseResponse) -> Unit {
        override fun invoke(response: FlipboardBaseResponse) {
            if (response.success) {
                newPasswordEditText.hideKeyboard()
                val account = FlipboardManager.instance.user.getAccount("flipboard")
                val screenName = account?.screenname
                val smartLock = this@UpdatePasswordPresenter.smartLock
                // An account, its screen name and Smart Lock are all needed; if any is missing the
                // activity finishes immediately.
                if (account != null && screenName != null && smartLock != null) {
                    smartLock.checkSavedPassword(screenName, SmartLockCallback(account, smartLock, newPassword))
                } else {
                    activity.finish()
                }
            } else {
                // Order matters: no connection gives the wifi message, a blank server message
                // gives a generic one, and otherwise the server's text is shown.
                val errorMessage = when {
                    !FlipboardManager.instance.networkManager.isConnected() -> activity.getString(R.string.network_wifi_error)
                    response.errormessage.isNullOrBlank() -> activity.getString(R.string.generic_network_error)
                    else -> response.errormessage
                }
                activity.toaster.show(errorMessage)
                // Restores the button from its loading state so the user can retry.
                updateButton.reset()
            }
        }

        private inner class SmartLockCallback(
            private val account: Account,
            private val smartLock: SmartLockSignInHandler,
            private val newPassword: String
        ) : (Boolean) -> Unit {
            /**
             * The flag passed back by checkSavedPassword picks the screen name, when true, or the
             * email as the saved account name.
             */
            override fun invoke(godMode: Boolean) {
                val savedSmartLockAccountName = if (godMode) account.screenname else account.email
                // The activity finishes only when updateCredentials invokes the
                // FinishActivityAction passed here.
                smartLock.updateCredentials(activity,
                        savedSmartLockAccountName,
                        newPassword,
                        129,
                        FinishActivityAction())
            }

            private inner class FinishActivityAction : () -> Unit {
                override fun invoke() {
                    activity.finish()
                }
            }
        }
    }

    /**
     * A thrown error only resets the button, and no message is shown here.
     */
    private inner class ErrorHandler : (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            updateButton.reset()
        }
    }
}
