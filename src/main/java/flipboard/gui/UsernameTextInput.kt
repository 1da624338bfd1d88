/*
 * Checks a typed username locally and then against the server's availability check, and shows the
 * result as helper or error text. Every edit runs validateInput and then onStateChanged. Text
 * matching the full pattern is debounced and sent to checkUsernameAvailability. A successful reply
 * for the still-current text is stored in lastResponse and triggers another validation.
 * hasValidInput holds the latest result for callers.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import extensions.observeOnMain
import extensions.subscribeOnIo
import com.jakewharton.rxbinding3.widget.textChanges
import app.events.DefaultObserver
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {

    /**
     * Starts true before any validation runs and changes only in validateInput.
     */
    var hasValidInput = true
        private set

    // Job to run when internal state changes.
    var onStateChanged: () -> Unit = {}

    /**
     * Latest successful reply, kept across edits, so going back to a name already checked is
     * judged without a new request.
     */
    private var lastResponse: CheckUsernameResponse? = null

    var allowEmptyInput = false
        set(allowEmptyInput) {
            field = allowEmptyInput
            validateInput()
            onStateChanged()
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Without a child EditText nothing is subscribed, so typing never triggers validation.
        val textInput = editText ?: return
        textInput.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII

        // Validate on manual input
        textInput.textChanges()
            .doOnNext {
                // Local checks run on each change before the filter, so length and character
                // errors show at once. Only fully valid text waits 500 ms of quiet and reaches the
                // server, and switchMap drops the reply of any earlier request.
                validateInput()
                onStateChanged()
            }
            .filter { isValidUsername(it) }
            .debounce(500, TimeUnit.MILLISECONDS)
            .switchMap { username ->
                FlipboardManager.instance.flapClient.userService.checkUsernameAvailability(username.toString())
                    .subscribeOnIo()
                    .filter { response ->
                        // The text may have changed while performing the async API
                        textInput.text.toString() == response.username
                    }
                    .observeOnMain()
                    .doOnNext { response ->
                        if (response.success) {
                            // Failed replies are not stored, so the field stays in the
                            // check_username state for that text.
                            lastResponse = response
                        }
                        // Runs after storing the reply because validateInput reads lastResponse to
                        // choose between available and taken.
                        validateInput()
                        onStateChanged()
                    }
            }
            .subscribe(DefaultObserver())
    }

    /**
     * Valid or helperOnly messages go to helperText and clear the error; otherwise the error
     * replaces the helper text, so only one shows.
     */
    private fun showStatus(isValid: Boolean, @StringRes message: Int, helperOnly: Boolean = false) {
        when {
            isValid || helperOnly -> {
                helperText = context.getString(message)
                error = null
            }
            else -> {
                helperText = null
                error = context.getString(message)
            }
        }
    }

    private fun validateInput(): Boolean {
        val text: String = editText?.text?.toString() ?: ""
        val lastValidatedResponse: CheckUsernameResponse? = lastResponse

        // Text equal to this value is accepted before any other rule, skipping the length, pattern
        // and server checks.
        val isUserReservedUsername = FlipboardManager.instance.user.getReservedUsername("flipboard")

        // The first matching branch wins. For example, "ab" stops at username_short, and "a-bcd"
        // passes both length checks but stops at username_invalid.
        val isValid = when {
            text == isUserReservedUsername -> {
                showStatus(isValid = true, message = R.string.your_username)
                true
            }
            text.isEmpty() -> when {
                allowEmptyInput -> {
                    showStatus(isValid = true, message = R.string.my_magazines_select_hint)
                    true
                }
                else -> {
                    showStatus(isValid = false, message = R.string.enter_username)
                    false
                }
            }
            text.length < 3 -> {
                showStatus(isValid = false, message = R.string.username_short)
                false
            }
            text.length > 15 -> {
                showStatus(isValid = false, message = R.string.username_long)
                false
            }
            !isValidUsername(text) -> {
                showStatus(isValid = false, R.string.username_invalid)
                false
            }

            // Haven't received a validation from API yet
            text != lastValidatedResponse?.username -> {
                // Covers both no reply yet and a reply for other text. The message shows as helper
                // text, but the input still counts as invalid.
                showStatus(isValid = false, R.string.check_username, helperOnly = true)
                false
            }

            // Here the stored reply's username equals the text, so the reply is non-null and its
            // available flag decides.
            lastValidatedResponse.available -> {
                showStatus(isValid = true, message = R.string.valid_username)
                true
            }
            else -> {
                showStatus(isValid = false, message = R.string.username_taken)
                false
            }
        }
        hasValidInput = isValid
        return isValid
    }

    companion object {
        /**
         * Maximum length of a username.
         */
        const val USERNAME_MAX_LENGTH = 15

        /**
         * Needs 3 to 15 ASCII letters, digits or underscores, the same bounds validateInput checks
         * first with its length branches.
         */
        private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,${UsernameTextInput.USERNAME_MAX_LENGTH}}")

        private fun isValidUsername(text: CharSequence): Boolean {
            // matches() needs the whole text to fit, so "ab_c" passes and "ab_c!" fails.
            return text.isNotBlank() && usernamePattern.matcher(text).matches()
        }

    }
}
