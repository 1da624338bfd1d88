package app.textinput

import android.text.InputType
import android.view.inputmethod.EditorInfo

/**
 * How a text field takes input: its [inputType], its keyboard action ([imeOptions]) and the size
 * of its text in sp.
 */
class InputConfig(
    val inputType: Int,
    val imeOptions: Int,
    val textSizeSp: Float,
) {
    object Defaults {
        /**
         * Free text over several lines, with suggestions and capitalised sentences, no keyboard
         * action (the return key makes a new line), at 16sp.
         */
        fun create(): InputConfig = InputConfig(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            EditorInfo.IME_ACTION_NONE,
            16f,
        )
    }
}
