/*
 * Holds the views of a RecyclerView title row, keeping its image and subtitle hidden, and wires
 * the row tap to the section's action handler. create inflates and builds the holder; bind fills
 * it and may run again whenever the holder is reused.
 */
package feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SectionActionHandler
import flipboard.service.Section
import res.R

/**
 * A text-only action-bar row of [section]'s feed: a title, and, when it opens something, a tap
 * that takes the user to the magazine cover.
 */
class ActionBarViewHolder private constructor(
    itemView: View,
    val section: Section
) : RecyclerView.ViewHolder(itemView) {
    /**
     * The layout must contain all three ids, or the null from findViewById fails these non-null
     * fields at construction.
     */
    private val imageView: ImageView = itemView.findViewById(R.id.action_bar_row_image)
    private val titleView: TextView = itemView.findViewById(R.id.action_bar_row_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.action_bar_row_subtitle)

    /** Where the row was shown from ("pagebox"...), as last bound. */
    var navFrom: String? = null
        /**
         * Only bind writes this.
         */
        private set

    /**
     * Shows [title]. With [opensCover], tapping the row asks [actionHandler] to open the magazine
     * cover; otherwise the row is not clickable. [navFrom] names where the row is shown.
     */
    fun bind(title: String?, actionHandler: SectionActionHandler, opensCover: Boolean, navFrom: String) {
        this.navFrom = navFrom
        titleView.text = title
        imageView.visibility = View.GONE
        subtitleView.visibility = View.GONE
        // Both branches set the listener because holders are recycled, and a row that opened a
        // cover before must lose its tap.
        if (opensCover) {
            itemView.setOnClickListener { actionHandler.openMagazineCover() }
        } else {
            itemView.setOnClickListener(null)
            // setOnClickListener(null) leaves the view clickable, so clicking is turned off here;
            // a later bind with a listener turns it back on.
            itemView.isClickable = false
        }
    }

    companion object {
        @JvmStatic
        fun create(section: Section, parent: ViewGroup): ActionBarViewHolder {
            // attachToRoot is false because the RecyclerView adds the view itself; parent still
            // supplies the layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.action_bar_row, parent, false)
            return ActionBarViewHolder(view, section)
        }
    }
}
