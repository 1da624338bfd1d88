/*
 * Builds the flip composer in code: optional headline and attribution lines, a caption field, a
 * create-magazine button and a list of the user's magazines. A list tap, or a newly created
 * magazine, leads to flipInto, which posts through FlipPoster off the main thread and reports back
 * on it. refreshMagazines replaces magazines and the adapter together, so a tapped position always
 * indexes the list shown.
 */
package flip

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import extensions.subscribeIoObserveMain
import flipboard.gui.ToastHelper
import flipboard.service.FlipboardManager
import res.R.string as StringRes

/**
 * The body of the flip composer: what is flipped ([headline], [attribution]), a caption field,
 * the user's magazines (a tap flips the link into that one) and a button that makes a new one.
 * [onFlipped] gets the magazine posted into with the caption written; [onCreateMagazine] is asked
 * for a new magazine and calls back with its id.
 */
class FlipComposerView(
    context: Context,
    private val url: String,
    headline: CharSequence?,
    attribution: CharSequence?,
    private val service: String?,
    private val sectionId: String?,
    private val onFlipped: (flipboard.model.Magazine, String) -> Unit,
    private val onCreateMagazine: ((String?) -> Unit) -> Unit
) : LinearLayout(context) {

    private val captionView = EditText(context)
    private val magazineList = ListView(context)
    /**
     * This list is in the same order as the adapter rows, so a row position indexes it directly.
     */
    private var magazines: List<flipboard.model.Magazine> = emptyList()
    /**
     * True while a post is in flight; both outcomes reset it, so a failed flip can be tried again.
     */
    private var posting = false

    init {
        orientation = VERTICAL
        // 16 dp in pixels, truncated; for example, density 1.5 gives 24.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        // A blank or null headline or attribution adds no view.
        if (!headline.isNullOrBlank()) {
            addView(TextView(context).apply {
                text = headline
                textSize = 18f
            })
        }
        if (!attribution.isNullOrBlank()) {
            addView(TextView(context).apply { text = attribution })
        }
        captionView.setHint(StringRes.flip_caption_hint)
        captionView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        addView(captionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(Button(context).apply {
            setText(StringRes.flip_create_magazine)
            setOnClickListener {
                // The refresh must come before the lookup so the new magazine is in magazines; a
                // null id only refreshes the list.
                onCreateMagazine { magazineId ->
                    refreshMagazines()
                    magazineId?.let { id -> magazines.firstOrNull { it.remoteid == id } }?.let { flipInto(it) }
                }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(magazineList, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        })
        // getOrNull ignores a position outside the current list.
        magazineList.setOnItemClickListener { _, _, position, _ -> magazines.getOrNull(position)?.let { flipInto(it) } }
        refreshMagazines()
    }

    /** Shows the user's magazines as they are now. */
    fun refreshMagazines() {
        magazines = FlipboardManager.instance.user.magazines
        // Each row shows the title, else the remote id, else an empty string.
        magazineList.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, magazines.map { it.title ?: it.remoteid ?: "" })
    }

    /** The caption written so far. */
    val caption: String
        get() = captionView.text?.toString()?.trim() ?: ""

    private fun flipInto(magazine: flipboard.model.Magazine) {
        // Taps made while a flip is still posting are dropped.
        if (posting) return
        posting = true
        // The caption is read once, so the one reported to onFlipped is the one posted, even if
        // the field changes in the meantime.
        val text = caption
        FlipPoster.flip(url, text, service, sectionId, magazine)
            .subscribeIoObserveMain()
            .subscribe({
                posting = false
                onFlipped(magazine, text)
            }, { error ->
                posting = false
                // Shows the server's message from FlipPoster when there is one, otherwise the
                // generic flip_failed text.
                ToastHelper.showError(context, error.message ?: context.getString(StringRes.flip_failed))
            })
    }
}
