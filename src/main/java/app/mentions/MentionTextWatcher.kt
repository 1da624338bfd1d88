package app.mentions

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.widget.EditText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.feed.video.MentionState
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope

/**
 * a basic TextWatcher that keeps a [MentionState] in sync with the edited text
 * and shows its mentions as chips.
 */
internal class MentionTextWatcher(
    private val editText: EditText,
    private val imageLoader: ImageLoader,
    private val ctxScope: CoroutineScope,
    private val onMentionUpdated: (Boolean) -> Unit,
    private val getCurrentMentionString: () -> MentionState,
    private val onValueChange: (String) -> Unit,
) : TextWatcher {
    /**
     * Marks the query being typed. At most one exists, because a new one replaces the old.
     */
    private var currentSpan: MentionSpan? = null
    /**
     * Chips touched by the pending edit. They are collected in beforeTextChanged and removed in
     * afterTextChanged.
     */
    private val spansToRemove = mutableListOf<ImageSpan>()

    private var mentionActive by mutableStateOf(false)

    private fun applyMentionSpan(
        editable: Editable,
        query: String,
        start: Int,
    ) {
        // A negative start means no query is in progress, so the marker is dropped.
        if (start >= 0) {
            currentSpan?.let(editable::removeSpan)

            val span = MentionSpan()
            // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it, but not text
            // added at its end.
            editable.setSpan(span, start, (start + query.length), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            currentSpan = span
        } else {
            editable.removeSpan(currentSpan)
            currentSpan = null
        }
    }

    override fun afterTextChanged(editable: Editable?) {
        // spans that were partially deleted (based on our tracking while the text was changing)
        // are removed below

        // if the edit landed on a mention, replace the whole text with the state's text
        if (mentionActive) {
            // Reset before replace, because replace fires this watcher again. The rewrite snaps an
            // edit that landed on a mention back to the state's text.
            mentionActive = false
            editable?.replace(
                0,
                editable.length,
                getCurrentMentionString().toText(),
            )
        }
        val mentionString = getCurrentMentionString()
        // The state follows the editable as it stands after any rewrite above.
        mentionString.text = editable.toString()
        spansToRemove.forEach {
            editable?.removeSpan(it)
        }
        spansToRemove.clear()

        mentionString.mentions.forEach { mention ->
            editable?.run {
                val mentionText = mention.text
                var startPos = 0
                // look for every occurrence of the text, and create a span
                do {
                    // Case-insensitive. Every occurrence of a mention's text gets its own chip.
                    startPos = this.indexOf(
                        string = mentionText,
                        startIndex = startPos,
                        ignoreCase = true,
                    )
                    if (startPos >= 0) {
                        val chip = MentionChipUtil.createMentionChip(editText.context, mention, ctxScope, imageLoader)
                        val span = MentionImageSpan(chip)
                        editable.setSpan(
                            span,
                            startPos,
                            (startPos + mentionText.length),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                        )
                        // start search at +1 char to avoid infinite loop
                        startPos += 1
                    }
                } while (startPos >= 0)
            }
        }
        if (mentionString.isActive) {
            editable?.run { applyMentionSpan(editable, mentionString.query, mentionString.start) }
        } else {
            editable?.removeSpan(currentSpan)
            currentSpan = null
        }
        onValueChange(editable.toString())
    }

    override fun beforeTextChanged(
        charSequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
        /*
         * text is changing. we can potentially have a mention (span) _before_ the state of the text changes
         */
        if (count > 0) {
            // some characters are being replaced. check if we have a span that intersects this group
            val end = start + count
            editText.editableText?.run {
                val spans = getSpans(start, end, ImageSpan::class.java)
                spans.forEach { span ->
                    val spanStart = getSpanStart(span)
                    val spanEnd = getSpanEnd(span)
                    // getSpans also returns spans that only touch the range, so a chip is queued
                    // only if it shares a character with start..start+count.
                    if (spanStart < end && spanEnd > start) {
                        spansToRemove.add(span)
                    }
                }
            }
        } else {
            editText.editableText?.run {
                // For a pure insertion (count 0), every chip starting at or after the insertion
                // point is queued. afterTextChanged recreates chips from the state.
                val spans = getSpans(start, length, ImageSpan::class.java)
                spans.forEach { span ->
                    if (getSpanStart(span) >= start) {
                        spansToRemove.add(span)
                    }
                }
            }
        }
    }

    override fun onTextChanged(
        charSequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // text is changing. update our state
        editText.editableText?.run {
            val mentionString = getCurrentMentionString()
            // Passes the old end start+before and the new end start+count. For example, typing one
            // character at 5 passes 5, 5, 6.
            mentionString.onTextChanged(start, start + before, start + count, toString())
            // Decides whether afterTextChanged rewrites the whole text.
            mentionActive = mentionString.isMentionAt(start)
            onMentionUpdated(mentionActive)
        }
    }
}
