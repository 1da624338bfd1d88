/*
 * Gates both touch paths on one flag. When swiping is off, the pager neither intercepts nor
 * handles touches, so its children still get them and pages change only from code.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of a community group's member lists; swiping between pages can be turned off so that
 * pages change only through the tabs.
 */
class GroupMemberViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    /**
     * Off by default, so the pager swipes normally.
     */
    private var disableSwipe = false

    fun setDisableSwipe(disable: Boolean) {
        disableSwipe = disable
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        !disableSwipe && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        !disableSwipe && super.onTouchEvent(ev)
}
