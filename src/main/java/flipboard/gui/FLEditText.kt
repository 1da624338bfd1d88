/*
 * An EditText that, once a METValidator is set, checks its text after each change and shows the
 * validator's message as the field's error. validate can also be called directly and returns
 * whether the text passed.
 */
package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * The app's text field. With a validator set, the text is checked after every change, and the
 * validator's message is shown as the field's error while the text fails the check.
 */
open class FLEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle,
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Null means no checking.
     */
    private var validator: METValidator? = null

    init {
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // Without a validator, text changes leave any error already shown untouched.
                if (validator != null) {
                    validate()
                }
            }
        })
    }

    /** Checks the text with [validator] from now on; null stops checking and clears the error. */
    fun setValidator(validator: METValidator?) {
        this.validator = validator
        if (validator == null) {
            error = null
        }
    }

    /**
     * Checks the current text: shows the validator's message as the error when it fails, clears
     * the error when it passes. Without a validator the text is valid.
     */
    fun validate(): Boolean {
        val check = validator ?: return true
        val current = text ?: ""
        // The second argument tells the validator whether the text is empty. Example: empty text
        // calls isValid("", true).
        val valid = check.isValid(current, current.isEmpty())
        // Setting null clears the error message and icon.
        error = if (valid) null else check.errorMessage
        return valid
    }
}
