/*
 * Builds a vertical header in code: a large picture, a title row with close and options buttons,
 * an owner row and a description, all hidden at first except the title row. Callers set the title
 * and the click handlers, then pick a Mode through setContentGuideMode (picture by URL) or setMode
 * (picture as an Image). Both go through applyMode for visibility, then load the picture into the
 * view that mode uses. setDescription shows or hides the last line according to its text.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.ImageManager
import flipboard.model.Image
import flipboard.service.Section
import res.R
import ui.colorFromAttribute

/**
 * The header of a section's fast switcher sheet: the section title with close and options
 * buttons, the owner line (an avatar and a text, inline or as a large picture on top) and a
 * description. [Mode] says how the owner line shows.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Only LARGE_TOP and SMALL_INLINE show anything, and the owner text is visible only in
     * SMALL_INLINE, since its row is hidden in the other modes.
     */
    enum class Mode {
        /** No owner line. */
        HIDDEN,
        /** A small avatar beside the owner text. */
        SMALL_INLINE,
        /** A large picture above the title. */
        LARGE_TOP
    }

    private val largeImage = ImageView(context)
    private val titleRow = LinearLayout(context)
    private val closeButton = ImageView(context)
    private val titleView = TextView(context)
    private val optionsButton = ImageView(context)
    private val ownerRow = LinearLayout(context)
    private val ownerImage = ImageView(context)
    private val ownerText = TextView(context)
    private val descriptionView = TextView(context)

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(R.dimen.section_padding)
        setPadding(padding, padding, padding, padding)
        val textColor = colorFromAttribute(context, R.attr.textPrimary)
        val density = resources.displayMetrics.density

        largeImage.scaleType = ImageView.ScaleType.CENTER_CROP
        largeImage.visibility = GONE
        // The large picture is full width and 160dp tall, cropped to fill.
        addView(largeImage, LayoutParams(LayoutParams.MATCH_PARENT, (160 * density).toInt()))

        titleRow.orientation = HORIZONTAL
        titleRow.gravity = Gravity.CENTER_VERTICAL
        // Both buttons are 40dp squares; the title between them takes the rest of the row and
        // wraps to at most two lines.
        val buttonSize = (40 * density).toInt()
        closeButton.setImageResource(R.drawable.ic_section_switcher_close)
        closeButton.contentDescription = context.getString(R.string.section_switcher_close)
        titleRow.addView(closeButton, LayoutParams(buttonSize, buttonSize))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleView.setTextColor(textColor)
        titleView.maxLines = 2
        titleRow.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        optionsButton.setImageResource(R.drawable.ic_more_vertical)
        optionsButton.contentDescription = context.getString(R.string.toc_grid_tile_options)
        titleRow.addView(optionsButton, LayoutParams(buttonSize, buttonSize))
        addView(titleRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        ownerRow.orientation = HORIZONTAL
        ownerRow.gravity = Gravity.CENTER_VERTICAL
        val avatarSize = (24 * density).toInt()
        ownerRow.addView(ownerImage, LayoutParams(avatarSize, avatarSize))
        ownerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        ownerText.setTextColor(textColor)
        // Half the section padding separates the owner text from its 24dp avatar.
        ownerText.setPadding(padding / 2, 0, 0, 0)
        ownerRow.addView(ownerText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // The owner row and the description start hidden, so a header that hasn't been configured
        // shows only the title row.
        ownerRow.visibility = GONE
        addView(ownerRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        descriptionView.setTextColor(textColor)
        descriptionView.visibility = GONE
        addView(descriptionView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /** A tap on the close button runs [onClose] with [section]. */
    fun setOnCloseClick(section: Section, onClose: (Section) -> Unit) {
        closeButton.setOnClickListener { onClose(section) }
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) VISIBLE else GONE
    }

    /** A tap on the options button runs [onOptions] with the button (to anchor a menu to). */
    fun setOnOptionsClick(onOptions: (View) -> Unit) {
        optionsButton.setOnClickListener { onOptions(it) }
    }

    /** Shows the owner line in [mode], with the picture at [imageUrl] and [text]. */
    fun setContentGuideMode(mode: Mode, imageUrl: String?, text: CharSequence?) {
        applyMode(mode, text)
        // LARGE_TOP loads into the big picture; SMALL_INLINE and HIDDEN both target the small
        // avatar, which in HIDDEN sits in a hidden row.
        val target = if (mode == Mode.LARGE_TOP) largeImage else ownerImage
        if (imageUrl != null) {
            val builder = ImageManager.with(context).load(imageUrl)
            // Only the inline avatar is circle-cropped; the large picture keeps its shape.
            val request = if (mode == Mode.SMALL_INLINE) builder.circleCrop() else builder
            request.into(target)
        } else {
            // With no URL the target is cleared, so a picture from an earlier call doesn't stay.
            target.setImageDrawable(null)
        }
    }

    /** Shows the owner line in [mode], with [image] and [text]. */
    fun setMode(mode: Mode, image: Image? = null, text: CharSequence? = null) {
        // Same steps as setContentGuideMode, but loading from an Image instead of a URL; with the
        // defaults it applies the mode with no text and clears the avatar.
        applyMode(mode, text)
        val target = if (mode == Mode.LARGE_TOP) largeImage else ownerImage
        if (image != null) {
            val builder = ImageManager.with(context).load(image)
            val request = if (mode == Mode.SMALL_INLINE) builder.circleCrop() else builder
            request.into(target)
        } else {
            target.setImageDrawable(null)
        }
    }

    private fun applyMode(mode: Mode, text: CharSequence?) {
        // Each mode shows at most one of the two: LARGE_TOP the picture, SMALL_INLINE the row,
        // HIDDEN neither.
        largeImage.visibility = if (mode == Mode.LARGE_TOP) VISIBLE else GONE
        ownerRow.visibility = if (mode == Mode.SMALL_INLINE) VISIBLE else GONE
        // The text is set in every mode, even when its row stays hidden.
        ownerText.text = text
    }

    /** The description under the title; none hides it. */
    fun setDescription(description: CharSequence?) {
        descriptionView.text = description
        // Blank text, such as spaces only, hides the line as well as null does.
        descriptionView.visibility = if (description.isNullOrBlank()) GONE else VISIBLE
    }
}
