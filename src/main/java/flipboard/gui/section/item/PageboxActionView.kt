/*
 * Fills a pagebox with a description and a single button that opens the first entry through
 * openEntry.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import flipboard.model.FeedItem

/**
 * A pagebox that asks the user to do something (create an account, add a service, find friends,
 * complete the profile): its text and one button that opens what its entry names.
 */
class PageboxActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageboxView(context, attrs) {
    override fun showEntries(entries: List<FeedItem>) {
        val item = getItem()
        // The description comes from the first entry's stripped excerpt or description, else from
        // the pagebox item's own description. With none of these, no text is added.
        val description = entries.firstOrNull()?.let { it.strippedExcerptText ?: it.description } ?: item?.description
        if (description != null) {
            val text = android.widget.TextView(context)
            text.text = description
            entriesView.addView(text)
        }
        // With no entries, only the text is shown and there is no button.
        val target = entries.firstOrNull() ?: return
        val button = Button(context)
        // The button label falls back from the entry's call-to-action text to its title, then to
        // the generic OK string.
        button.text = target.callToActionText ?: target.title ?: context.getString(res.R.string.ok_button)
        button.setOnClickListener { openEntry(target) }
        entriesView.addView(button)
    }
}
