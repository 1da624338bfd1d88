/*
 * Draws a horizontal strip of page titles above a ViewPager and keeps it in step with the pager.
 * setElements builds one item per page from an ElementSource: an image item, a text-plus-thumbnail
 * item, or a pooled text item. setPager attaches a page-change listener, and a tap on an item
 * moves the pager to that page. updateStrip scrolls the strip, sizes the underline and tints each
 * item by how selected it is. applyPageScroll fades, scales and shifts the strip, and onLayout
 * replays both calls with the saved arguments once widths are known.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.gui.FLMediaView
import flipboard.gui.lazyDimenFromView
import flipboard.model.Image
import app.ads2.ImageManager
import helpers.bindUserActivities
import helpers.measureTextWidth
import app.events.DefaultObserver
import res.R.attr as AttrRes
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import res.R.id as IdRes
import res.R.layout as LayoutRes
import util.ViewPool
import util.applyText
import util.blendColors
import util.getDisplayWidth
import util.interpolate
import util.resolveColor
import java.time.LocalDate
import java.time.Month

class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val backgroundView: View
    private val scrollView: View
    private val container: ViewGroup
    private val bottomLine: View
    private val underlineView: View
    /**
     * Only TextItem instances are returned here, keyed by their class, so setElements can reuse
     * them instead of inflating new text views.
     */
    private val viewPool = ViewPool<Class<*>?>(1, 10)
    private val titleItems: MutableList<TitleItem> = ArrayList()
    private val itemSpacing: Int = resources.getDimensionPixelSize(DimenRes.sliding_title_item_spacing)
    private val edgeMargin: Int = resources.getDimensionPixelSize(DimenRes.sliding_title_edge_margin)
    private val imageHeight: Int by lazyDimenFromView(DimenRes.sliding_title_image_height)

    private lateinit var viewPager: ViewPager
    /**
     * The selection and page-scroll fields are stored before any layout check so onLayout can
     * replay updateStrip and applyPageScroll once child widths exist.
     */
    private var selectedIndex = 0
    private var selectedOffset = 0f
    private var elementSource: ElementSource = EmptyElementSource()

    private var pageOffset = 0f
    private var minScale = 0f
    private var translationWidth = 0f
    /**
     * stepWidth is lastItemWidth plus itemSpacing, set in onLayout and reset to 0 by setElements
     * until the next layout.
     */
    private var stepWidth = 0f
    private var lastItemWidth = 0f

    init {
        LayoutInflater.from(context).inflate(LayoutRes.sliding_title_layout, this)
        backgroundView = findViewById(IdRes.sliding_title_strip_background)
        scrollView = findViewById(IdRes.sliding_title_strip_scroll_view)
        container = findViewById(IdRes.sliding_title_strip_container)
        bottomLine = findViewById(IdRes.sliding_title_strip_bottom_line)
        underlineView = findViewById<View>(IdRes.sliding_title_strip_underline).apply {
            // Picks a drawable background in June and a plain color resource in every other month.
            val res = if (LocalDate.now().month == Month.JUNE) {
                DrawableRes.sliding_title_underline_june
            } else {
                ColorRes.sliding_title_underline_color
            }
            setBackgroundResource(res)
            val lp = (layoutParams as MarginLayoutParams).apply {
                marginStart = edgeMargin
            }
            layoutParams = lp
            // A zero pivot makes the scaleX set in updateStrip stretch the underline rightward
            // from its start margin, which lines up with the scrolled item edge.
            pivotX = 0f
        }
    }

    internal fun updateStrip(position: Int, positionOffset: Float) {
        selectedIndex = position
        selectedOffset = positionOffset
        val childCount = container.childCount
        // An empty strip or an out-of-range page stops here, but the index and offset above are
        // still recorded for the replay in onLayout.
        if (childCount == 0 || position < 0 || position >= childCount) {
            return
        }

        val leftView = container.getChildAt(position)
        // edgeMargin is subtracted so that, after scrolling, the selected item sits at the
        // underline's start margin rather than flush with the strip edge.
        var left = leftView.left - edgeMargin
        val leftWidth = leftView.width.toFloat()

        val nextPosition = position + 1
        val rightWidth: Float
        if (nextPosition < childCount) {
            val rightView = container.getChildAt(nextPosition)
            // The scroll position moves between the current item's left and the next item's left
            // as positionOffset goes from 0 to 1.
            left = interpolate(positionOffset, left.toFloat(), (rightView.left - edgeMargin).toFloat()).toInt()
            // A large next item takes lastItemWidth outright instead of a blend of the two widths.
            rightWidth =
                if (elementSource.isLarge(nextPosition)) lastItemWidth
                else interpolate(positionOffset, leftWidth, rightView.width.toFloat())
        } else {
            // Last item
            rightWidth = lastItemWidth
        }

        scrollView.scrollTo(left, 0)
        val width = underlineView.measuredWidth
        val scaleX = if (width == 0) {
            // Avoid division by zero
            1f
        } else {
            // For example, a measured width of 100 px and a rightWidth of 150 gives scaleX 1.5, so
            // the underline draws 150 px wide without a new layout pass.
            rightWidth / width
        }
        underlineView.scaleX = scaleX

        // At most two items get a nonzero progress, the current one at 1 - offset and the next at
        // offset, and hidden items always get 0. For example, offset 0.3 gives 0.7 and 0.3.
        titleItems.forEachIndexed { index, it ->
            val progress = when {
                elementSource.isHidden(index) -> {
                    0f
                }
                index == position -> {
                    1f - positionOffset
                }
                index == nextPosition -> {
                    positionOffset
                }
                else -> {
                    0f
                }
            }
            it.setSelectionProgress(progress)
        }
    }

    /**
     * Throws IndexOutOfBoundsException if position is outside the items built by setElements.
     */
    fun getItemView(position: Int): View {
        return titleItems[position].view
    }

    fun applyPageScroll(
        normalizedPositionOffset: Float,
        minScale: Float,
        translationWidth: Float
    ) {
        pageOffset = normalizedPositionOffset
        this.minScale = minScale
        this.translationWidth = translationWidth
        when {
            // At zero or negative offsets the strip is fully shown and only slides sideways, by
            // -offset times its width. Offsets above 1 match neither branch and leave every view
            // unchanged.
            normalizedPositionOffset <= 0f -> {
                backgroundView.alpha = 1f
                bottomLine.alpha = 1f
                scrollView.scaleX = 1f
                scrollView.scaleY = 1f
                scrollView.translationX = -normalizedPositionOffset * scrollView.width
                scrollView.visibility = View.VISIBLE
                underlineView.translationX = 0f
            }
            normalizedPositionOffset in 0f..1f -> {
                val alpha: Float
                if (normalizedPositionOffset <= 0.5f) {
                    // The background and bottom line fade over the first half only. For example,
                    // offset 0.25 gives alpha 0.5, and offset 0.5 gives 0.
                    alpha = (0.5f - normalizedPositionOffset) / 0.5f
                    backgroundView.alpha = alpha
                    bottomLine.alpha = alpha
                } else if (backgroundView.alpha != 0f || bottomLine.alpha != 0f) {
                    backgroundView.alpha = 0f
                    bottomLine.alpha = 0f
                }
                val scale = interpolate(normalizedPositionOffset, 1f, minScale)
                scrollView.apply {
                    pivotX = 0f
                    scaleX = scale
                    scaleY = scale
                    this.translationX = translationWidth * normalizedPositionOffset
                    // The strip becomes invisible at 0.999 or more, so an offset that stops just
                    // short of 1 still hides it.
                    visibility = if (normalizedPositionOffset >= 0.999f) View.INVISIBLE else View.VISIBLE
                }
                // The underline moves left by one item step per unit of offset, using the
                // stepWidth measured in onLayout.
                underlineView.translationX = -normalizedPositionOffset * stepWidth
            }
        }
    }

    fun getCurrentSelected(): View {
        // selectedIndex is whatever updateStrip last received, so this throws when no items have
        // been built or the index is out of range.
        return titleItems[selectedIndex].view
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When the view is re-attached, the strip snaps to the pager's current page with no
        // partial offset. Before setPager has run, this step is skipped.
        if (this::viewPager.isInitialized) {
            updateStrip(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The second-to-last child supplies lastItemWidth and stepWidth. With fewer than two
        // children, getChildAt gets a negative index and returns null, so the old values stay.
        container.getChildAt(container.childCount - 2)?.let {
            lastItemWidth = it.width.toFloat()
            stepWidth = lastItemWidth + itemSpacing
        }
        // Both calls are replayed after every layout because they read child positions and widths
        // that exist only once layout is done.
        updateStrip(selectedIndex, selectedOffset)
        applyPageScroll(pageOffset, minScale, translationWidth)
    }

    fun setElements(elements: ElementSource) {
        // Every previous item is detached before the text items are pooled, so a reused view has
        // no parent when it is added again.
        container.removeAllViews()
        // Return text items to the pool for reuse
        for (item in titleItems) {
            if (item is TextItem) {
                viewPool.put(item.javaClass, item)
            }
        }
        titleItems.clear()
        stepWidth = 0f
        // Reads the lateinit pager, so setPager must be called before setElements or this throws
        // UninitializedPropertyAccessException.
        val currentItem = viewPager.currentItem
        // Display width minus the leading edgeMargin is both the cap for the fit test below and
        // the width given to large text items.
        val maxWidth = getDisplayWidth() - edgeMargin
        val count = elements.getCount2()
        for (index in 0 until count) {
            val text = elements.getTitle(index)
            val image = elements.getImage(index)
            val thumbnail = elements.getSecondaryImage(index)
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which is kept unless an image or
            // large-item rule sets a fixed width.
            var newWidth = -2
            val item = when {
                image != null -> {
                    ImageItem(context, container, onItemClickListener).apply {
                        bind(text, image)
                    }.also {
                        // The width is imageHeight times the image's aspect ratio. For example, 40
                        // px times 2.5 gives 100 px.
                        newWidth = (imageHeight * image.aspectRatio()).toInt()
                    }
                }
                thumbnail != null -> {
                    CompositeItem(context, container, onItemClickListener).apply {
                        bind(text, thumbnail)
                    }
                }
                else -> {
                    (viewPool.take(TextItem::class.java, TextItem::class.java)
                            ?: TextItem(context, container, onItemClickListener)).also {
                        it.setTitle(text)
                        // A large text item gets the full maxWidth only when its measured text
                        // fits within maxWidth. Wider text stays at wrap-content.
                        if (!(measureTextWidth(it.textView, text) > maxWidth) && elements.isLarge(index)) {
                            newWidth = maxWidth
                        }
                    }
                }
            }
            // The cast relies on the container producing margin-based layout params, because items
            // are inflated with the container as parent.
            item.view.layoutParams = (item.view.layoutParams as MarginLayoutParams).apply {
                width = newWidth
                // Only the first item gets the leading edgeMargin, and every item but the last
                // gets a trailing itemSpacing.
                leftMargin = if (index == 0) edgeMargin else 0
                rightMargin = if (index == count - 1) 0 else itemSpacing
            }
            // Items start fully selected or unselected to match the pager's page until the next
            // updateStrip.
            item.setSelectionProgress(if (index == currentItem) 1f else 0f)
            container.addView(item.view)
            titleItems.add(item)
        }
        // The source is stored only after every item is built, and updateStrip then uses it for
        // isLarge and isHidden.
        elementSource = elements
    }

    fun setPager(pager: ViewPager) {
        // The listener is removed from a previous pager first, so switching pagers never leaves
        // two pagers driving the strip.
        if (this::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageChangeListener)
        }
        pager.addOnPageChangeListener(pageChangeListener)
        viewPager = pager
    }

    interface ElementSource {
        fun getCount2(): Int

        fun isHidden(position: Int): Boolean

        fun getTitle(position: Int): CharSequence

        fun getImage(position: Int): Image?

        fun getSecondaryImage(position: Int): Image?

        fun isLarge(position: Int): Boolean
    }

    /**
     * Each subclass inflates its own layout against the parent without attaching it, and every
     * item view sends clicks to the shared item listener.
     */
    private abstract class TitleItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: OnClickListener,
        layoutResId: Int
    ) {
        val view: View = LayoutInflater.from(context).inflate(layoutResId, parent, false).apply {
            setOnClickListener(onTitleClickListener)
        }

        abstract fun setSelectionProgress(progress: Float)
    }

    private class TextItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_title_text_item) {
        val textView: TextView = view.findViewById(IdRes.sliding_title_text_view)
        private val selectedColor = context.resolveColor(AttrRes.title_selected_color)
        private val unselectedColor = context.resolveColor(AttrRes.title_unselected_color)

        override fun setSelectionProgress(progress: Float) {
            // Exact 0 and 1 use the stored colors directly, and any other value blends unselected
            // toward selected by progress.
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> blendColors(unselectedColor, selectedColor, progress)
            }
            textView.setTextColor(color)
        }

        fun setTitle(title: CharSequence) {
            textView.text = title
        }
    }

    private class ImageItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_title_image_item) {
        val textView: TextView = view.findViewById(IdRes.sliding_image_text_view)
        val mediaView: FLMediaView = view.findViewById<FLMediaView>(IdRes.sliding_image_media_view).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        private val selectedColor = context.resolveColor(AttrRes.title_selected_color)
        private val unselectedColor = context.resolveColor(AttrRes.title_unselected_color)

        override fun setSelectionProgress(progress: Float) {
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> blendColors(unselectedColor, selectedColor, progress)
            }
            textView.setTextColor(color)
            // Image alpha ranges from 0.25f to 1f.
            mediaView.getOrCreateImageView().alpha = 0.75f * progress + 0.25f
        }

        /**
         * Loads the Image object into the media view. Each emission then shows the title text in
         * place of the media view whenever the view has no image.
         */
        fun bind(title: CharSequence, image: Image) {
            textView.applyText(title)
            view.context.let { context ->
                ImageManager.newBuilder(context)
                    .loadImage(image)
                    .into(mediaView)
                    .bindUserActivities(mediaView)
            }.doOnNext {
                if (mediaView.hasNoImage()) {
                    textView.visibility = View.VISIBLE
                    mediaView.visibility = View.GONE
                } else {
                    textView.visibility = View.GONE
                    mediaView.visibility = View.VISIBLE
                }
            }.subscribe(DefaultObserver())
        }
    }

    private class CompositeItem(
        context: Context,
        parent: ViewGroup,
        onTitleClickListener: OnClickListener
    ) : TitleItem(context, parent, onTitleClickListener, LayoutRes.sliding_title_composite_item) {
        val textView: TextView = view.findViewById(IdRes.sliding_composite_text_view)
        val mediaView: FLMediaView = view.findViewById<FLMediaView>(IdRes.sliding_composite_media_view).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        private val selectedColor = context.resolveColor(AttrRes.title_selected_color)
        private val unselectedColor = context.resolveColor(AttrRes.title_unselected_color)

        override fun setSelectionProgress(progress: Float) {
            val color = when (progress) {
                0f -> unselectedColor
                1f -> selectedColor
                else -> blendColors(unselectedColor, selectedColor, progress)
            }
            textView.setTextColor(color)
            // Image alpha ranges from 0.25f to 1f.
            mediaView.getOrCreateImageView().alpha = 0.75f * progress + 0.25f
        }

        /**
         * Works like ImageItem.bind, except it loads the image's mediumURL string rather than the
         * Image object and sets the text directly.
         */
        fun bind(title: CharSequence, image: Image) {
            textView.text = title
            view.context.let { context ->
                ImageManager.newBuilder(context)
                    .loadUrl(image.mediumURL)
                    .into(mediaView)
                    .bindUserActivities(mediaView)
            }.doOnNext {
                if (mediaView.hasNoImage()) {
                    textView.visibility = View.VISIBLE
                    mediaView.visibility = View.GONE
                } else {
                    textView.visibility = View.GONE
                    mediaView.visibility = View.VISIBLE
                }
            }.subscribe(DefaultObserver())
        }
    }

    /**
     * Finds the clicked view's index among the container's children and uses it as the pager page,
     * which relies on one child per page in the same order. Tapping the current page does nothing.
     */
    private val onItemClickListener = OnClickListener { view ->
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (view == child) {
                if (viewPager.currentItem != i) {
                    viewPager.setCurrentItem(i)
                }
                return@OnClickListener
            }
        }
    }

    /**
     * Like the item listener above, this is initialized after the init block. It is used only by
     * setPager, which can only be called after construction.
     */
    private val pageChangeListener = PageChangeListener(this)
}
