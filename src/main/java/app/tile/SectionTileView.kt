/*
 * Shows one section as a square grid tile with its title, a premium icon, a type icon and either
 * an image or a sign-in prompt, plus a hover overlay listing item titles. Assigning `section`
 * binds the views and sets the spinner from the section's progress. Attaching to a window
 * subscribes to the section's feed events, so the tile rebinds when a feed ends or fails. Hover
 * enter and exit set `isHovered`, and `onHoverChanged` then loads titles asynchronously into an
 * overlay that is inflated on first use.
 */
package app.tile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout

import app.R

import app.ads2.ImageManager
import app.ads2.StringResources
import app.ads2.isPremium
import app.ads2.onBind

import app.events.CoreActionType
import app.events.DefaultMapper
import app.events.DefaultObserver

import extensions.getColorCompat
import extensions.getDrawableCompat
import extensions.observeOnMain

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section
import kotlin.math.min

class SectionTileView(context: Context) : ConstraintLayout(context) {

    init {
        // Inflates grid_tile with this tile as parent, so the ids bound below are found among this
        // tile's children.
        LayoutInflater.from(context).inflate(R.layout.grid_tile, this)
    }

    private val titleTextView: TextView by bindView(R.id.grid_tile_title)
    val imageView: FLMediaView by bindView(R.id.grid_tile_image)
    private val subtitleTextView: TextView by bindView(R.id.grid_tile_subtitle)
    private val gradientOverlayView: View by bindView(R.id.grid_tile_gradient_overlay)
    private val iconView: ImageView by bindView(R.id.grid_tile_icon)
    private val spinnerView: ProgressBar by bindView(R.id.grid_tile_spinner)
    private val typeIconView: ImageView by bindView(R.id.grid_tile_type_icon)
    /**
     * The stub is inflated at most once, on the first hover that passes the checks in
     * onHoverChanged.
     */
    private val hoverViewsStub: ViewStub by bindView(R.id.grid_tile_hover_stub)

    /**
     * Wraps the inflated hover layout and its three title slots; the slot count also caps how many
     * titles are requested.
     */
    private class HoverViews(private val hoverView: View) {

        val hoverTitleViews: Array<FLStaticTextView> =
            arrayOf(
                hoverView.findViewById(R.id.grid_tile_hover_title_1),
                hoverView.findViewById(R.id.grid_tile_hover_title_2),
                hoverView.findViewById(R.id.grid_tile_hover_title_3)
            )

        // Fills slots in order and hides the rest; for example, two titles show slots 0 and 1 and
        // set slot 2 to GONE.
        fun showTitles(titles: List<String>, tileOverlayColor: Int) {
            val groupSize = titles.size
            hoverTitleViews.forEachIndexed { i, view ->
                if (i < groupSize) {
                    view.setVisibility(View.VISIBLE)
                    view.setText(titles[i])
                } else {
                    view.setVisibility(View.GONE)
                }
            }
            // The overlay takes the given color and fades its alpha up to 1 over 200 ms, using a
            // layer while the animation runs.
            hoverView.apply {
                setVisibility(View.VISIBLE)
                setBackgroundColor(tileOverlayColor)
                animate()
                    .alpha(1f)
                    .setDuration(200L)
                    .withLayer()
                    .start()
            }
        }

        // Leaves the overlay VISIBLE at alpha 0; only hide removes it from layout.
        fun fadeOut() {
            hoverView.apply {
                animate()
                    .alpha(0f)
                    .setDuration(200L)
                    .withLayer()
                    .start()
            }
        }

        // Resets alpha to 0 so the next showTitles fades in from transparent.
        fun hide() {
            hoverView.setVisibility(View.GONE)
            hoverView.setAlpha(0f)
        }
    }

    /**
     * Null until the first hover inflates the stub; it is kept here because a ViewStub can only be
     * inflated once.
     */
    private var hoverViews: HoverViews? = null
    /**
     * Assigning null stores null but leaves the previously bound views unchanged; a non-null
     * section is bound first, then the spinner is set from isInProgress.
     */
    var section: Section? = null
        set(section) {
            field = section
            if (section != null) {
                bindSection(section)
                updateSpinner(section.isInProgress())
            }
        }
    /**
     * bindSection reads this, so it must be set before `section` for the chosen placeholder to
     * appear.
     */
    var placeholderResId: Int = 0

    /**
     * Stopping the spinner does not restore the type icon; callers that pass false then call
     * bindSection, which sets the icon again.
     */
    private fun updateSpinner(isSpinning: Boolean) {
        spinnerView.visibility = if (isSpinning) View.VISIBLE else View.GONE
        if (isSpinning) {
            // dont show typeIconView if spinner shows
            typeIconView.setVisibility(View.GONE)
        }
    }


    private fun bindSection(section: Section) {
        // Clears any earlier image so a reused tile does not show the previous section's picture
        // while loading.
        imageView.reset()

        val sectionId = section.remoteId
        var titleText: CharSequence? = section.displayTitle
        if (section.isTopic()) {
            // A null title stays null and is not formatted.
            titleText = titleText?.let { StringResources.formatTopicTitle(it) }
        }
        titleTextView.text = titleText

        if (section.isPremium()) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(getDrawableCompat(context, R.drawable.premium_icon))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        @DrawableRes
        val typeIcon: Int? = if (section.meta.videoIcon) {
            typeIconView.setImageTintList(null)
            R.drawable.video_icon
        } else if (section.isTopic()) {
            typeIconView.imageTintList =
                ColorStateList.valueOf(getColorCompat(typeIconView.context, R.color.topic_icon_tint))
            R.drawable.topic_icon
        } else {
            null
        }
        // With no icon the old drawable is not cleared, only hidden by the GONE below.
        typeIcon?.let {
            typeIconView.setImageResource(it)
        }
        typeIconView.setVisibility(
            if (typeIcon != null) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )

        val service = AppManager.instance
        // A config service the user is not logged into gets a colored sign-in tile in place of an
        // image.
        if (service.isConfigService(sectionId) && !service.user.isLoggedIn(sectionId)) {
            gradientOverlayView.visibility = VISIBLE
            val configService = service.getConfigService(sectionId)

            // A stored color such as "3366CC" is parsed as "#3366CC"; Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            val color =
                configService.tocServiceTileColor?.let { Color.parseColor("#$it") }
                    ?: getColorCompat(context, R.color.service_tile_background)
            setBackgroundColor(color)

            val subtitle = configService.tocSignInText() ?: context.getString(R.string.sign_in)
            subtitleTextView.text = subtitle
            subtitleTextView.visibility = VISIBLE
        } else {
            // The gradient stays INVISIBLE until an image load emits, then doOnNext shows it.
            gradientOverlayView.visibility = INVISIBLE
            // Clears any service color left from an earlier binding of this tile.
            background = null

            subtitleTextView.text = null
            subtitleTextView.visibility = GONE

            val placeholder = getDrawableCompat(context, placeholderResId)
            val tocItem = section.tocItem
            imageView.setDrawable(placeholder)
            val sectionImageUrlFromBriefing = section.meta.briefingSectionImageUrl
            // The briefing image URL wins over the toc item's image when the user has briefing
            // images enabled and the URL is non-null.
            if (service.user.usesBriefingImages() &&
                sectionImageUrlFromBriefing != null
            ) {
                ImageManager.newBuilder(context)
                    .loadUrl(sectionImageUrlFromBriefing)
                    .placeholder(placeholder)
                    .into(imageView)
                    .onBind(this)
                    .doOnNext { gradientOverlayView.setVisibility(View.VISIBLE) }
                    .subscribe(DefaultObserver())
            } else if (tocItem != null) {
                val image = tocItem.getAvailableImage()
                if (image != null) {
                    ImageManager.newBuilder(context)
                        .loadImage(image)
                        .placeholder(placeholder)
                        .into(imageView)
                        .onBind(this)
                        .doOnNext { gradientOverlayView.setVisibility(View.VISIBLE) }
                        .subscribe(DefaultObserver())
                } else {
                    // With no image, the item title goes in the subtitle; a visible subtitle also
                    // stops the hover overlay in onHoverChanged.
                    subtitleTextView.text = AvatarDrawables.itemTitle(tocItem)
                    subtitleTextView.visibility = VISIBLE
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val tocSection = section
        if (tocSection != null) {
            // This subscribes again on every attach, and only for a section set before attach.
            // FeedIdle turns the spinner on, while FeedEnd and FeedError turn it off and rebind.
            observeOnMain(tocSection.feedEvents.observable()).doOnNext { d ->
                when (d) {
                    is Section.FeedEmission.FeedIdle -> updateSpinner(true)
                    is Section.FeedEmission.FeedEnd, is Section.FeedEmission.FeedError -> {
                        updateSpinner(false)
                        bindSection(tocSection)
                    }
                    else -> Unit
                }
            }.onBind(this)
                .subscribe(DefaultObserver())
            // Runs after subscribing, so the tile is rebound and the spinner cleared on each
            // attach whatever the current feed state.
            updateSpinner(false)
            bindSection(tocSection)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the overlay so a reattached tile does not show stale titles.
        hoverViews?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            val section = section
            // No overlay is shown while the subtitle is visible, for either a sign-in prompt or a
            // missing image.
            if (section != null && subtitleTextView.getVisibility() != VISIBLE) {
                @Suppress("NAME_SHADOWING") val hoverViews = hoverViews ?: run {
                    hoverViewsStub.inflate().let {
                        val hover = HoverViews(it)
                        this.hoverViews = hover
                        hover
                    }
                }
                // Flattens the items, uses each group's first item, maps null titles to "" and
                // drops blank ones, keeping at most as many as there are slots (three).
                section.getItemsAsync2()
                    .flatMap(DefaultMapper())
                    .map { v: FeedItem ->
                        // a group is represented by its first item
                        val item = if (v.isGroup) (v.items?.getOrNull(0) ?: v) else v
                        AvatarDrawables.itemTitle(item) ?: ""
                    }
                    .filter { !it.isBlank() }
                    .take(hoverViews.hoverTitleViews.size.toLong())
                    .toList()

                    .doOnSuccess { titles ->
                        when {
                            // The checks run when the load finishes, because the tile may have
                            // changed meanwhile. A subtitle that is visible now hides the overlay.
                            subtitleTextView.visibility == View.VISIBLE -> hoverViews.hide()
                            // Nothing is shown if hover ended or the tile was rebound to another
                            // section before the titles arrived.
                            !isHovered || section != this.section -> Unit
                            else -> {
                                val tocItem = section.tocItem
                                val image =
                                    if (tocItem != null) tocItem.getAvailableImage() else null
                                val backgroundColor =
                                    (if (tocItem != null && image != null) image.getDominantColors()
                                        ?.getOrNull(0)
                                        ?.run {
                                            // Splits the first dominant color into its bytes, e.g.
                                            // 0x3366CC gives 0x33, 0x66, 0xCC, each capped at
                                            // 128 by min; alpha is fixed at 150 of 255.
                                            // Without a toc item, image or colors, hover_overlay
                                            // is used.
                                            Color.argb(
                                                150,
                                                min((this shr 16) and 0xff, 128),
                                                min((this shr 8) and 0xff, 128),
                                                min(this and 0xff, 128)
                                            )
                                        }
                                    else null)
                                        ?: getColorCompat(
                                            context,
                                            R.color.hover_overlay
                                        )
                                hoverViews.showTitles(
                                    titles,
                                    backgroundColor
                                )
                            }
                        }
                    }
                    .subscribe(CoreActionType())
            }
        } else {
            // Only fades an overlay that has already been inflated.
            hoverViews?.fadeOut()
        }
    }

    /**
     * Setting isHovered makes View.setHovered call onHoverChanged when the state changes; enter
     * and exit are consumed and return true.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean = when (event.action) {
        MotionEvent.ACTION_HOVER_ENTER -> {
            isHovered = true
            true
        }
        MotionEvent.ACTION_HOVER_EXIT -> {
            isHovered = false
            true
        }
        else -> super.onHoverEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // the tile is as high as it is wide
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        // For example, a 300 px width spec gives an EXACTLY 300 px height spec, whatever height
        // the parent offered.
        @Suppress("NAME_SHADOWING") val heightMeasureSpec =
            View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
