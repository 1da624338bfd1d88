/*
 * Inflates a layout with a RecyclerView list of subsection titles and a divider, and fills the
 * list through a SubsectionsAdapter. bindSubsections hands the adapter the links, the index of the
 * one whose remoteId equals authorId as the selected one, and the selection callback. It then
 * restores the list's scroll state from the given ParcelState. onDetachedFromWindow writes the
 * current state back into that same holder, so the scroll position survives a rebind. Visibility
 * is one property with several aliases, and each one shows or hides the list, the divider and the
 * bar together.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flipboard.data.models.ValidSectionLink

import flipboard.R
import flipboard.activities.FlipboardActivity

import extensions.getAttrColor

import viewstate.ViewStateHolder.ParcelState

class QuaraVanSubsectionsBar : ConstraintLayout {

    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewDivider: View
    private val adapter = SubsectionsAdapter()
    /**
     * Holder passed in by bindSubsections, kept so that onDetachedFromWindow can save the scroll
     * state into it.
     */
    private var parcelState: ParcelState? = null

    /**
     * Whether the subsection bar is visible
     */
    var isSubsectionBarVisible = true
        set(isVisible) {
            field = isVisible
            if (isVisible) {
                recyclerView.visibility = View.VISIBLE
                recyclerViewDivider.visibility = View.VISIBLE
                visibility = View.VISIBLE
            } else {
                recyclerView.visibility = View.GONE
                recyclerViewDivider.visibility = View.GONE
                visibility = View.GONE
            }
        }

    /** The same as [isSubsectionBarVisible], under the name the topic headers use. */
    var subsectionBarVisible: Boolean
        /**
         * The JvmName annotations give Java callers the names subsectionBarShown and
         * showSubsectionBar.
         */
        @JvmName("subsectionBarShown") get() = isSubsectionBarVisible
        @JvmName("showSubsectionBar") set(value) {
            isSubsectionBarVisible = value
        }

    /** Shows or hides the bar, for callers that use a setter call. */
    @JvmName("setSubsectionBarVisibleCall")
    fun setSubsectionBarVisible(visible: Boolean) {
        // Java sees this as setSubsectionBarVisibleCall because the JVM setter of
        // isSubsectionBarVisible already takes the name setSubsectionBarVisible.
        isSubsectionBarVisible = visible
    }

    /**
     * Both constructors call initViews, so the lateinit views exist before any setter or bind call
     * uses them.
     */
    constructor(context: Context) : super(context) { initViews() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { initViews() }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.partial_library_sections_bar, this)
        setBackgroundColor(context.getAttrColor(R.attr.backgroundDefault))
        recyclerViewDivider = findViewById(R.id.topic_space_subsection_bar_divider)
        recyclerView = findViewById<RecyclerView>(R.id.topic_space_subsections_list).apply {
            adapter = this@QuaraVanSubsectionsBar.adapter
            // Pads the start of the first item and the end of the last item
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                // If section_padding_big is 32px and section_padding is 24px, startSpacing is 16
                // and endSpacing is 8.
                private val startSpacing = resources.getDimensionPixelSize(R.dimen.section_padding_big) / 2
                private val endSpacing = resources.getDimensionPixelSize(R.dimen.section_padding) - startSpacing

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Only endSpacing is applied: to the first item's left and to the last item's
                    // right. With a single item, position 0 matches the first branch, so that item
                    // gets only the left padding.
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> outRect.set(endSpacing, 0, 0, 0)
                        this@QuaraVanSubsectionsBar.adapter.subsections.lastIndex -> outRect.set(0, 0, endSpacing, 0)
                    }
                }
            })
        }
    }

    /**
     * Bind list of topic space subsections and callback to invoke when the user selects a subsection
     */
    fun bindSubsections(
        subsections: List<ValidSectionLink>,
        authorId: String?,
        parcelState: ParcelState?,
        onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        // indexOfFirst returns -1 when no remoteId equals authorId, which leaves no subsection
        // selected.
        adapter.setSubsections(
            subsections,
            subsections.indexOfFirst { it.remoteId == authorId },
            onUserSelectedSubsection
        )
        this.parcelState = parcelState
        // A null holder or null state leaves the list's scroll position as it is.
        parcelState?.state?.let {
            (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(it)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // Each touch down first dismisses the hosting activity's overlays; the event is not
            // consumed here and still reaches the children.
            MotionEvent.ACTION_DOWN -> (context as? FlipboardActivity)?.dismissOverlays(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        parcelState?.apply {
            // The state is saved before super detaches the view, while the layout manager still
            // holds the current scroll position.
            state = recyclerView.layoutManager?.onSaveInstanceState()
        }
        super.onDetachedFromWindow()
    }

    /**
     * @param showUnderline: boolean to show/hide underline on selected subsection view
     */
    fun setShowUnderline(showUnderline: Boolean) {
        adapter.setShowUnderline(showUnderline)
    }
}
