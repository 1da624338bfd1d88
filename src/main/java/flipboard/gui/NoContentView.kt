/*
 * Expects its progress bar and its message text as children from a layout. setSection chooses the
 * message text, and setLoading switches which of the two is visible. The two calls are
 * independent, so the message may be chosen before or after loading ends.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.service.Section
import res.R

/**
 * The state of a section page with nothing to show: a spinner while the section loads, then a
 * message saying the section has no stories (worded for magazines, topics or other sections).
 */
class NoContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    /**
     * The lookups are lazy because the children are added from the layout only after the
     * constructor has run.
     */
    private val progressView: ProgressBar by lazy { findViewById(R.id.no_content_progress) }
    private val messageView: TextView by lazy { findViewById(R.id.no_content_message) }
    private var section: Section? = null

    /** The section this view stands for; picks the message shown once loading ends. */
    fun setSection(section: Section) {
        this.section = section
        messageView.setText(
            when {
                // The magazine test comes first, so it decides for a section that passes both
                // tests.
                section.isMagazine() -> R.string.no_content_magazine
                section.isTopic() -> R.string.no_content_topic
                else -> R.string.no_content_section
            }
        )
    }

    /** Shows the spinner (and hides the message) while [loading], else the message. */
    fun setLoading(loading: Boolean) {
        progressView.visibility = if (loading) View.VISIBLE else View.GONE
        messageView.visibility = if (loading) View.GONE else View.VISIBLE
    }
}
