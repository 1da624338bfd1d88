/*
 * Wraps an AppCompatEditText in Compose through AndroidView, so mention editing stays in the view
 * system. The factory runs once. It configures the field from config and limit, fills in the text
 * from the current MentionState, attaches a MentionTextWatcher and hands the field to
 * onTextChange. update only refreshes the hint, so later changes to config or limit don't reach a
 * field that already exists.
 */
package app.mentions

import android.util.TypedValue
import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.feed.video.MentionState
import app.textinput.InputConfig
import coil.ImageLoader

/**
 * A text field that takes mentions: an EditText whose text follows the [MentionState] given by
 * [surfaceProvider], mentions shown as chips (avatars loaded through [mentionsState], the image
 * loader). [trackMentionsState] is the hint shown while the field is empty; the field grows to at
 * most [limit] lines. [requestController] hears every change of the text, [collapseKeyboard]
 * whether the last edit landed on a mention, and [onTextChange] gets the EditText once it is made
 * (so the caller can focus it or insert mentions).
 */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsState: ImageLoader,
    trackMentionsState: String,
    limit: Int,
    config: InputConfig,
    surfaceProvider: () -> MentionState?,
    requestController: (String) -> Unit,
    collapseKeyboard: (Boolean) -> Unit,
    onTextChange: (AppCompatEditText) -> Unit,
) {
    // Kept across recompositions and cancelled when the composable leaves, so work the watcher
    // starts in it doesn't outlive the field.
    val scope = rememberCoroutineScope()
    // Used when the caller has no state (yet); keeps the field's own text and mentions.
    val fallbackState = MentionState()
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AppCompatEditText(context).apply {
                background = null
                inputType = config.inputType
                imeOptions = config.imeOptions
                setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSizeSp)
                maxLines = limit
                hint = trackMentionsState
                // Filled in once here; after that the watcher keeps the text and the state in
                // step.
                setText((surfaceProvider() ?: fallbackState).toText())
                // The state is passed as a lambda, not a value, so each edit uses whatever
                // MentionState surfaceProvider gives at that moment, or the fallback.
                addTextChangedListener(
                    MentionTextWatcher(
                        this,
                        mentionsState,
                        scope,
                        collapseKeyboard,
                        { surfaceProvider() ?: fallbackState },
                        requestController,
                    )
                )
                // Called last, once the text and the watcher are in place, so whatever the caller
                // does to the field goes through the watcher.
                onTextChange(this)
            }
        },
        update = { editText ->
            editText.hint = trackMentionsState
        }
    )
}
