package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * Child layout params here are always MarginLayoutParams; every helper below casts a child's
 * params to that type without checking, so a child carrying other params throws
 * ClassCastException.
 */
abstract class MarginViewGroup : ViewGroup {
    /**
     * Simple layout helper that encapsulates the logic about obeying margins and positioning views.
     */
    companion object HELPER {
        /**
         * Use the layout params of the passed child to determine the appropriate x position for the view.
         *
         * @return x position that the child should be positioned at.
         */
        @SuppressLint("RtlHardcoded")
        private fun computeHorizontalPosition(child: View, childLp: MarginLayoutParams, childWidth: Int,
                                              leftBound: Int, rightBound: Int, childAlign: Int): Int {
            // Resolves START and END to LEFT or RIGHT using the child's layout direction, so START
            // puts the child on the right edge in RTL.
            val absoluteGravity: Int = Gravity.getAbsoluteGravity(childAlign, child.getLayoutDirection())
            // Any value other than LEFT or RIGHT centers the margin box, e.g. bounds 0..100,
            // margins 10 and 20, width 40 gives 0 + (100 - 70) / 2 + 10 = 25, leaving 15 on each
            // side.
            return when (absoluteGravity) {
                Gravity.LEFT -> leftBound + childLp.leftMargin
                Gravity.RIGHT -> rightBound - childLp.rightMargin - childWidth
                else -> leftBound + (rightBound - leftBound - childLp.leftMargin - childWidth - childLp.rightMargin) / 2 + childLp.leftMargin
            }
        }

        /**
         * Use the layout params of the passed child to determine the appropriate y position for the view.
         *
         * @return y position that the child should be positioned at.
         */
        private fun computeVerticalPosition(childLp: MarginLayoutParams, childHeight: Int,
                                            topBound: Int, bottomBound: Int, childAlign: Int): Int {
            // Only the vertical bits are compared. Anything but TOP or BOTTOM centers, e.g. bounds
            // 0..100, margins 10 and 20, height 40 gives 25.
            return when (childAlign and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> topBound + childLp.topMargin
                Gravity.BOTTOM -> bottomBound - childLp.bottomMargin - childHeight
                else -> topBound + (bottomBound - topBound - childLp.topMargin - childHeight - childLp.bottomMargin) / 2 + childLp.topMargin
            }
        }

        /**
         * A null or GONE child counts as 0, so callers can sum outer sizes without checking each
         * child. Call after measuring, e.g. margins 4 and 6 with height 20 give 30.
         */
        @JvmStatic
        fun getOuterHeight(child: View?): Int {
            if (child == null || child.getVisibility() == View.GONE) {
                return 0
            }
            val lp: MarginLayoutParams = child.getLayoutParams() as MarginLayoutParams
            return lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin
        }

        /**
         * A null or GONE child counts as 0. Call after measuring, e.g. margins 5 and 3 with width
         * 40 give 48.
         */
        @JvmStatic
        fun getOuterWidth(child: View?): Int {
            if (child == null || child.getVisibility() == View.GONE) {
                return 0
            }
            val lp: MarginLayoutParams = child.getLayoutParams() as MarginLayoutParams
            return lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin
        }

        /**
         * Position a view centered horizontally and vertically in the target area, inset by margins.
         * This uses the child's layout params for determining margins. The passed child should
         * already be measured.
         *
         */
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child == null || child.getVisibility() == View.GONE) {
                return
            }

            val lp: MarginLayoutParams = child.getLayoutParams() as MarginLayoutParams
            val childWidth: Int = child.getMeasuredWidth()
            val childHeight: Int = child.getMeasuredHeight()
            val topMargin: Int = lp.topMargin
            // Only leftMargin and topMargin shift the centered position, e.g. left 0, right 100,
            // width 40, leftMargin 10 gives x = 40.
            val x: Int = left + lp.leftMargin + (right - left - childWidth) / 2
            val y: Int = top + topMargin + (bottom - top - childHeight) / 2
            child.layout(x, y, x + childWidth, y + childHeight)
        }

        /**
         * Position a view horizontally at the bottom of the given area, inset by margins, and given the desired
         * alignment. This uses the child's layout params for determining margins. The passed child should
         * already be measured.
         *
         * @param child The view to be positioned.
         * @param bottom Bottom boundary of the area to fit the child inside.
         * @param leftBound Left boundary of the area to fit the child inside.
         * @param rightBound Right boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @return The height the view would have inset by margins or 0 if the view is gone.
         */
        @JvmStatic
        fun layoutChildAtBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, childAlign: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }
            val childLp: MarginLayoutParams = child.layoutParams as MarginLayoutParams
            val childWidth: Int = child.measuredWidth
            val childHeight: Int = child.measuredHeight

            val x: Int = computeHorizontalPosition(child, childLp, childWidth, leftBound, rightBound, childAlign)
            // y is the child's bottom edge, e.g. bottom 200, bottomMargin 8, height 50, topMargin
            // 4 places the child at 142..192 and returns 62 for the caller to move its bottom
            // bound up.
            val y: Int = bottom - childLp.bottomMargin
            child.layout(x, y - childHeight, x + childWidth, y)
            return childLp.topMargin + childHeight + childLp.bottomMargin
        }

        /**
         * Position a view horizontally at the start of the given area based on reading order, inset by margins,
         * and given the desired alignment. This uses the child's layout params for determining margins.
         * The passed child should already be measured.
         *
         * @param child The view to be positioned.
         * @param start Start boundary of the area.
         * @param topBound Top boundary of the area to fit the child inside.
         * @param bottomBound Bottom boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @param isLayoutRtl Whether or not this layout is using RTL layout.
         * @return The width the view would have inset by margins or 0 if the view is gone.
         */
        fun layoutAtStart(child: View?, start: Int, topBound: Int, bottomBound: Int, childAlign: Int, isLayoutRtl: Boolean): Int {
            // In RTL the start is the right edge, so the width is negated. Adding the result to
            // the start cursor moves it the right way in either direction, e.g. 300 + (-30) = 270.
            return if (isLayoutRtl) {
                -layoutChildAtRight(child, start, topBound, bottomBound, childAlign)
            } else {
                layoutChildAtLeft(child, start, topBound, bottomBound, childAlign)
            }
        }

        /**
         * Position a view horizontally at the end of the given area based on reading order, inset by margins,
         * and given the desired alignment. This uses the child's layout params for determining margins.
         * The passed child should already be measured.
         *
         * @param child The view to be positioned.
         * @param end End boundary of the area.
         * @param topBound Top boundary of the area to fit the child inside.
         * @param bottomBound Bottom boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @param isLayoutRtl Whether or not this layout is using RTL layout.
         * @return The width the view would have inset by margins or 0 if the view is gone.
         */
        fun layoutAtEnd(child: View?, end: Int, topBound: Int, bottomBound: Int, childAlign: Int, isLayoutRtl: Boolean): Int {
            // In LTR the end is the right edge, so the width is negated. Adding the result to the
            // end cursor moves it toward the start.
            return if (isLayoutRtl) {
                layoutChildAtLeft(child, end, topBound, bottomBound, childAlign)
            } else {
                -layoutChildAtRight(child, end, topBound, bottomBound, childAlign)
            }
        }

        /**
         * Position a view horizontally at the left of the given area, inset by margins,
         * and given the desired alignment. This uses the child's layout params for determining margins.
         * The passed child should already be measured.
         *
         * @param child The view to be positioned.
         * @param left Left boundary of the area.
         * @param topBound Top boundary of the area to fit the child inside.
         * @param bottomBound Bottom boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @return The width the view would have inset by margins or 0 if the view is gone.
         */
        @JvmStatic
        fun layoutChildAtLeft(child: View?, left: Int, topBound: Int, bottomBound: Int, childAlign: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val childLp: MarginLayoutParams = child.layoutParams as MarginLayoutParams
            val childWidth: Int = child.measuredWidth
            val childHeight: Int = child.measuredHeight

            val y: Int = computeVerticalPosition(childLp, childHeight, topBound, bottomBound, childAlign)
            // Example: left 10, leftMargin 5, width 40, rightMargin 3 places the child at 15..55
            // and returns 48, so the next child starts at 58.
            val x: Int = left + childLp.leftMargin
            child.layout(x, y, x + childWidth, y + childHeight)

            return childLp.leftMargin + childWidth + childLp.rightMargin
        }

        /**
         * Position a view horizontally at the right of the given area, inset by margins,
         * and given the desired alignment. This uses the child's layout params for determining margins.
         * The passed child should already be measured.
         *
         * @param child The view to be positioned.
         * @param right Right boundary of the area.
         * @param topBound Top boundary of the area to fit the child inside.
         * @param bottomBound Bottom boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @return The width the view would have inset by margins or 0 if the view is gone.
         */
        @JvmStatic
        fun layoutChildAtRight(child: View?, right: Int, topBound: Int, bottomBound: Int, childAlign: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val childLp: MarginLayoutParams = child.layoutParams as MarginLayoutParams
            val childWidth: Int = child.measuredWidth
            val childHeight: Int = child.measuredHeight

            val y: Int = computeVerticalPosition(childLp, childHeight, topBound, bottomBound, childAlign)
            // Example: right 200, rightMargin 3, width 40 places the child at 157..197. The
            // returned width is positive, so callers subtract it.
            val x: Int = right - childLp.rightMargin
            child.layout(x - childWidth, y, x, y + childHeight)

            return childLp.leftMargin + childWidth + childLp.rightMargin
        }

        /**
         * Position a view horizontally at the top of the given area, inset by margins, and given the desired
         * alignment. This uses the child's layout params for determining margins. The passed child should
         * already be measured.
         *
         * @param child The view to be positioned.
         * @param top Top boundary of the area.
         * @param leftBound Left boundary of the area to fit the child inside.
         * @param rightBound Right boundary of the area to fit the child inside.
         * @param childAlign Alignment mode to fit this child within the area.
         * @return The height the view would have inset by margins or 0 if the view is gone.
         */
        @JvmStatic
        fun layoutChildAtTop(child: View?, top: Int, leftBound: Int, rightBound: Int, childAlign: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val childLp: MarginLayoutParams = child.layoutParams as MarginLayoutParams
            val childWidth: Int = child.measuredWidth
            val childHeight: Int = child.measuredHeight

            val x: Int = computeHorizontalPosition(child, childLp, childWidth, leftBound, rightBound, childAlign)
            // Example: top 0, topMargin 4, height 50, bottomMargin 8 places the child at 4..54 and
            // returns 62, so the next child starts at 62.
            val y: Int = top + childLp.topMargin
            child.layout(x, y, x + childWidth, y + childHeight)

            return childLp.topMargin + childHeight + childLp.bottomMargin
        }

        /**
         * Measure a view to accommodate itself without taking margins into account.
         *
         * @param child The view to be measured.
         * @param parentWidthMeasureSpec The width passed in by the parent, indicating the available area.
         * @param parentHeightMeasureSpec The height passed in by the parent, indicating the available area.
         */
        fun measureChildNoMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            // measureChildWithMargins2 still subtracts the child's margins. Only the used width
            // and height are zero.
            measureChildWithMargins2(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /**
         * Measure a view to accommodate itself within the available area, taking margins into account.
         *
         * @param child The view to be measured.
         * @param parentWidthMeasureSpec The width passed in by the parent, indicating the available area.
         * @param widthUsed widthUsed The amount of the available width already reserved by the parent.
         * @param parentHeightMeasureSpec The height passed in by the parent, indicating the available area.
         * @param heightUsed The amount of the available height already reserved by the parent.
         */
        fun measureChildWithMargins2(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int,
                                     parentHeightMeasureSpec: Int, heightUsed: Int) {
            // GONE children are not measured and keep their previous measured size.
            if (child == null || child.visibility == View.GONE) {
                return
            }

            val lp: MarginLayoutParams = child.layoutParams as MarginLayoutParams
            // The parent's padding is not subtracted here. Example: parent EXACTLY 300, margins 10
            // + 10, widthUsed 50 leaves 230, so MATCH_PARENT gives EXACTLY 230 and WRAP_CONTENT
            // gives AT_MOST 230.
            val childWidthSpec: Int = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec,
                    lp.leftMargin + lp.rightMargin + widthUsed, lp.width)
            val childHeightSpec: Int = ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec,
                    lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
            child.measure(childWidthSpec, childHeightSpec)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Rejecting other params makes addView convert them through generateLayoutParams(p), which
     * keeps the casts in the helpers valid.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }

    override fun generateDefaultLayoutParams(): LayoutParams? {
        // Children added without params fill the parent area and have zero margins.
        return MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams? {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams? {
        // Through addView this is reached only for params that are not MarginLayoutParams, so only
        // width and height carry over and the margins start at zero.
        return MarginLayoutParams(p)
    }

    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int,
                                         parentHeightMeasureSpec: Int, heightUsed: Int) {
        // GONE children are skipped and keep their previous measured size.
        if (child == null || child.visibility == View.GONE) {
            return
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed)
    }

    /**
     * Measure a view to accommodate itself without taking margins into account.
     *
     * @param child The view to be measured.
     * @param parentWidthMeasureSpec The width passed in by the parent, indicating the available area.
     * @param parentHeightMeasureSpec The height passed in by the parent, indicating the available area.
     */
    protected fun measureChildNoMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        // Unlike the companion version, this goes through ViewGroup, which also subtracts this
        // view's padding along with the child's margins.
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }
}
