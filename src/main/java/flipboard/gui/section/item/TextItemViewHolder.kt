/*
 * Inflates one layout and, on either bind call, writes an item's title, or failing that its text,
 * into the layout's text view. It does this unless the view already carried text before this
 * holder first wrote to it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLTextIntf
import flipboard.model.FeedItem
import flipboard.service.Section
import res.R

/**
 * The plainest item view: the layout [layoutRes] with one text view, showing the item's title
 * (or its text). Items that no other view can show, muted and hidden items end up here.
 */
class TextItemViewHolder(context: Context, parent: ViewGroup?, layoutRes: Int) : ChildViewHolder {
    /**
     * With attachToRoot false the parent only lends layout params, and whoever takes getView adds
     * the view.
     */
    private val rootView: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
    private var feedItem: FeedItem? = null
    /**
     * True once show has written the text; from then on, later binds overwrite it.
     */
    private var textSetHere = false

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = rootView

    override fun bindItem(originSection: Section?, section: Section?, item: FeedItem?) {
        show(item)
    }

    override fun bind(sectionTemplate: Section?, section: Section?, item: FeedItem?) {
        show(item)
    }

    private fun show(item: FeedItem?) {
        // A null item leaves the last item and its text in place.
        feedItem = item ?: return
        val view = rootView.findViewById<View>(R.id.item_text_view)
        // A text set by whoever built the view (a hidden item's placeholder) stays.
        if (!textSetHere && view is android.widget.TextView && !view.text.isNullOrEmpty()) return
        // A view that isn't an FLTextIntf is left as it is.
        val textView = view as? FLTextIntf ?: return
        textView.setText(item.strippedTitle ?: item.title ?: item.plainText ?: item.text ?: "")
        textSetHere = true
    }
}
