/*
 * Shows a list of ListItem rows in a RecyclerView, with every row view built in code rather than
 * inflated. Each item's subtype picks a view type: headers get a HeaderHolder, and action and
 * section rows share a RowHolder. onBindViewHolder relies on that pairing when it casts the
 * holder. Holders are recycled, so every bind sets or clears each text, image, tint, visibility
 * and click listener, and nothing from an earlier row stays behind.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ImageManager
import res.R
import ui.colorFromAttribute

/**
 * The rows of a sheet or list built from [ListItem]s: headers with an optional action
 * ([ActionItem]), action rows ([ActionMenuItem]) and section rows ([SectionActionItem]).
 */
class ListAdapterItems : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<ListItem> = emptyList()

    /** Replaces the rows; the caller tells the adapter the data changed. */
    fun setItems(items: List<ListItem>) {
        // toList copies the list, so later changes to the caller's list don't alter the rows
        // behind the adapter's back.
        this.items = items.toList()
    }

    override fun getItemCount(): Int = items.size

    /**
     * The when has no else branch, so it covers every ListItem subtype; a new subtype has to be
     * added here and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is ActionItem -> TYPE_HEADER
        is ActionMenuItem -> TYPE_ACTION
        is SectionActionItem -> TYPE_SECTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_HEADER) HeaderHolder(parent.context) else RowHolder(parent.context)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because onCreateViewHolder builds a HeaderHolder exactly for ActionItem
        // and a RowHolder for the other two kinds.
        when (val item = items[position]) {
            is ActionItem -> (holder as HeaderHolder).bind(item)
            is ActionMenuItem -> (holder as RowHolder).bindAction(item)
            is SectionActionItem -> (holder as RowHolder).bindSection(item)
        }
    }

    private class HeaderHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val title = TextView(context)
        private val action = TextView(context)

        init {
            val row = itemView as LinearLayout
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            val padding = context.resources.getDimensionPixelSize(R.dimen.section_padding)
            // Less padding at the bottom than at the top keeps a header close to the rows under
            // it.
            row.setPadding(padding, padding, padding, padding / 2)
            row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            title.isAllCaps = true
            title.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
            row.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            action.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
            row.addView(action)
        }

        fun bind(item: ActionItem) {
            title.text = item.title
            if (item.actionName != null) {
                action.text = item.actionName
                action.visibility = View.VISIBLE
                action.setOnClickListener { item.doAction() }
            } else {
                action.visibility = View.GONE
                action.setOnClickListener(null)
            }
        }
    }

    private class RowHolder(context: Context) : RecyclerView.ViewHolder(LinearLayout(context)) {
        private val image = ImageView(context)
        private val title = TextView(context)
        private val description = TextView(context)
        private val trailing = ImageView(context)

        init {
            val row = itemView as LinearLayout
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            val padding = context.resources.getDimensionPixelSize(R.dimen.section_padding)
            row.setPadding(padding, padding / 2, padding, padding / 2)
            row.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            val density = context.resources.displayMetrics.density
            val imageSize = (40 * density).toInt()
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            row.addView(image, LinearLayout.LayoutParams(imageSize, imageSize))
            val texts = LinearLayout(context)
            texts.orientation = LinearLayout.VERTICAL
            texts.setPadding(padding, 0, padding, 0)
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            title.setTextColor(colorFromAttribute(context, R.attr.textPrimary))
            title.maxLines = 1
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            // Keeps the primary colour's RGB but masks its alpha down to at most 0xB3: an opaque
            // 0xFF212121 becomes 0xB3212121, about 70% opacity, so the description reads dimmer
            // than the title.
            description.setTextColor(colorFromAttribute(context, R.attr.textPrimary) and 0xB3FFFFFF.toInt())
            description.maxLines = 2
            texts.addView(title)
            texts.addView(description)
            row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val iconSize = (32 * density).toInt()
            row.addView(trailing, LinearLayout.LayoutParams(iconSize, iconSize))
        }

        private fun setTexts(titleText: String?, descriptionText: String?) {
            title.text = titleText
            description.text = descriptionText
            // A blank description is hidden, so the title alone sits centred in the row.
            description.visibility = if (descriptionText.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        fun bindAction(item: ActionMenuItem) {
            setTexts(item.actionName, item.actionDescription)
            image.setImageResource(item.actionIconResId)
            // Action rows never show the trailing icon; it has to be hidden here because a
            // recycled section row may have shown it.
            trailing.visibility = View.GONE
            itemView.setOnClickListener { item.doAction() }
        }

        fun bindSection(item: SectionActionItem) {
            setTexts(item.title, item.description)
            val context = itemView.context
            val url = item.validImage?.url
            // The image source is chosen in order: item.image when it has any URL, else the URL of
            // validImage, else only the placeholder.
            when {
                item.image?.largestAvailableUrl != null -> load(ImageManager.with(context).load(item.image), item.clipRound, item.placeholderResId)
                url != null -> load(ImageManager.with(context).load(url), item.clipRound, item.placeholderResId)
                else -> image.setImageResource(item.placeholderResId)
            }
            // Tapping the whole row opens the item, separately from the trailing icon's own
            // action.
            itemView.setOnClickListener { item.openItem() }
            val action = item.doAction
            // The trailing icon appears only when both an icon and an action are given; if either
            // is missing, the icon is hidden and its listener dropped.
            if (item.actionIconResId != 0 && action != null) {
                trailing.visibility = View.VISIBLE
                trailing.setImageResource(item.actionIconResId)
                // A tint id of 0 clears any filter that an earlier bind left on this recycled
                // icon.
                if (item.actionIconTintColorResId != 0) {
                    trailing.setColorFilter(tintColor(context, item.actionIconTintColorResId), PorterDuff.Mode.SRC_IN)
                } else {
                    trailing.clearColorFilter()
                }
                trailing.setOnClickListener { action() }
            } else {
                trailing.visibility = View.GONE
                trailing.setOnClickListener(null)
            }
        }

        private fun load(builder: ImageManager.ImageRequestBuilder, round: Boolean, placeholder: Int) {
            // The placeholder goes in first so a recycled row doesn't show the previous row's
            // image while the new one loads; round items are circle-cropped.
            image.setImageResource(placeholder)
            (if (round) builder.circleCrop() else builder).into(image)
        }

        /** The colour [resId] names: a theme attribute or a colour resource. */
        private fun tintColor(context: Context, resId: Int): Int =
            if (context.resources.getResourceTypeName(resId) == "attr") colorFromAttribute(context, resId)
            else ContextCompat.getColor(context, resId)
    }

    companion object {
        /**
         * View type ids: only their being distinct matters, and TYPE_HEADER alone selects
         * HeaderHolder.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ACTION = 1
        private const val TYPE_SECTION = 2
    }
}
