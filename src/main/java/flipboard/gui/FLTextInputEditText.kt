/*
 * Text field that shows a short hint on its enclosing TextInputLayout and a long hint inside
 * itself, switching them as focus and content change, and checks its text against validators in
 * the order they were added. setupHints must be called for the hint switching to happen, and
 * validate shows the first failing validator's message as the layout's error.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText : TextInputEditText {
    private val validators = mutableListOf<Validator>()

    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs)

    private fun handleFocusChange(
        parentLayout: TextInputLayout,
        shortHint: String,
        editText: FLTextInputEditText,
        longHint: String,
        view: View,
        hasFocus: Boolean
    ) {
        val text = text
        if (hasFocus) {
            parentLayout.hint = shortHint
            editText.setHint(" ")
        } else {
            // Once focus is lost, a field holding text keeps the short hint as the layout label;
            // an empty or blank field blanks the label and shows the long hint inside instead.
            if (text != null && !text.isBlank()) {
                parentLayout.hint = shortHint
            } else {
                parentLayout.hint = " "
            }
            editText.hint = longHint
        }
    }

    fun addValidator(validator: Validator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    fun setupHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        val editText = this
        // Replaces any focus listener set earlier on this field.
        setOnFocusChangeListener { view, hasFocus ->
            handleFocusChange(parentLayout, shortHint, editText, longHint, view, hasFocus)
        }
    }

    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val text = text.toString()

        // The first failure wins: with two validators where the first fails, only its message is
        // shown and the second is never called; with no validators the result is true and any
        // error is cleared.
        for (validator in validators) {
            if (!validator.isValid(text)) {
                parentLayout?.error = validator.errorMessage()
                return false
            }
        }
        parentLayout?.error = null
        return true
    }
}
