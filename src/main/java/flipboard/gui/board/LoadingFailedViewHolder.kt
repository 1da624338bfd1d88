/*
 * Wraps an existing failure view that has a title, a subtitle and an action button. The click
 * callback is attached to the button once, at construction. The four strings are read from the
 * view's resources lazily, on first use. show picks one title and subtitle pair from the login
 * state and then makes the view visible, while hide only sets it to GONE.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.gui.lazyStringFromView
import flipboard.service.FlipboardManager
import qh.R.id as IdRes
import qh.R.string as StringRes

class LoadingFailedViewHolder(private val itemView: View, onActionClick: (View) -> Unit) {
    private val defaultTitle by lazyStringFromView(itemView, StringRes.g3)
    private val defaultSubtitle by lazyStringFromView(itemView, StringRes.m0)
    private val alternateTitle by lazyStringFromView(itemView, StringRes.m1)
    private val alternateSubtitle by lazyStringFromView(itemView, StringRes.W7)
    private val titleTextView: TextView = itemView.findViewById(IdRes.I8)
    private val subtitleTextView: TextView = itemView.findViewById(IdRes.H8)
    private val actionButton: View = itemView.findViewById<View>(IdRes.G8).apply {
        setOnClickListener(onActionClick)
    }

    fun hide() {
        itemView.visibility = View.GONE
    }

    fun show() {
        // The pair is chosen again on every show, so a change in login state between calls is
        // reflected the next time the view appears.
        if (FlipboardManager.instance.networkManager.isLoggedIn) {
            titleTextView.text = alternateTitle
            subtitleTextView.text = alternateSubtitle
        } else {
            titleTextView.text = defaultTitle
            subtitleTextView.text = defaultSubtitle
        }
        itemView.visibility = View.VISIBLE
    }

}
