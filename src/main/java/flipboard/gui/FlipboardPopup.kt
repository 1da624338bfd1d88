/*
 * Builds the bubble's content and its PopupWindow once, in the constructor; show only works out
 * the position. Taps are handled through two window flags and the interactive field, which the
 * content's click listener checks. For a displayUntilBackgrounded popup, show registers the
 * background observer on the process lifecycle and the dismiss listener removes it.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * A small hint bubble with an optional title and a message, shown next to an anchor view.
 *
 * With VERTICAL orientation the bubble sits below the anchor (above it when showAbove is true),
 * with HORIZONTAL orientation it sits at the anchor's end (start when showAbove is true).
 * A displayUntilBackgrounded popup stays until the app goes to the background; otherwise it is
 * dismissed by tapping it (while interactive) or, when outside touches are enabled, by tapping
 * outside it.
 */
class FlipboardPopup(
    private val context: Context,
    private val anchor: View,
    private val orientation: Orientation,
    private val showAbove: Boolean,
    @StringRes messageResId: Int,
    @StringRes titleResId: Int = 0,
    private val displayUntilBackgrounded: Boolean = false
) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    private val density = context.resources.displayMetrics.density
    private val popupWindow: PopupWindow
    /**
     * Read by the content's click listener, so a popup that is not interactive ignores taps on
     * itself.
     */
    private var interactive = true

    /**
     * The process lifecycle stops after the app's last activity stops, and that dismisses the
     * popup.
     */
    private val backgroundObserver = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            dismiss()
        }
    }

    init {
        val padding = (12 * density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = tooltipBubbleBackground(density)
        }
        // A title resource of 0 means no title line.
        if (titleResId != 0) {
            content.addView(TextView(context).apply {
                setText(titleResId)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
        }
        content.addView(TextView(context).apply {
            setText(messageResId)
            setTextColor(Color.WHITE)
            textSize = 14f
        })
        content.setOnClickListener {
            if (interactive) dismiss()
        }
        // The window is not focusable, so keys and focus stay with the screen behind it.
        popupWindow = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            // A background is needed for outside touches to reach the window.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A popup kept until the app goes to the background ignores outside taps, unless
            // setOutsideTouchable changes this later.
            isOutsideTouchable = !displayUntilBackgrounded
            setOnDismissListener {
                // Removing the observer here covers every way the popup closes, including a tap.
                if (displayUntilBackgrounded) {
                    ProcessLifecycleOwner.get().lifecycle.removeObserver(backgroundObserver)
                }
            }
        }
    }

    fun setInteractive(interactive: Boolean) {
        this.interactive = interactive
        // With touches turned off, taps fall through to the views beneath.
        popupWindow.isTouchable = interactive
    }

    fun setOutsideTouchable(outsideTouchable: Boolean) {
        popupWindow.isOutsideTouchable = outsideTouchable
    }

    val isShowing: Boolean get() = popupWindow.isShowing

    fun show() {
        // An anchor that is not attached has no window to show the popup in.
        if (anchor.windowToken == null || popupWindow.isShowing) return
        val spacing = (8 * density).toInt()
        val content = popupWindow.contentView
        val location = measureBesideAnchor(content, anchor)
        val x: Int
        val y: Int
        when (orientation) {
            Orientation.VERTICAL -> {
                // Example: an anchor at (100, 400) sized 200 by 50, content sized 120 by 60 and
                // spacing 16 at density 2 give x = 100 + 40 = 140, with y = 466 below or 400 - 60
                // - 16 = 324 above.
                x = location[0] + (anchor.width - content.measuredWidth) / 2
                y = if (showAbove) location[1] - content.measuredHeight - spacing else location[1] + anchor.height + spacing
            }
            Orientation.HORIZONTAL -> {
                val rtl = anchor.layoutDirection == View.LAYOUT_DIRECTION_RTL
                // The end side is the right in left-to-right layouts and the left in right-to-left
                // ones; showAbove false picks the end side, true the start side.
                val toEnd = showAbove == rtl
                x = if (toEnd) location[0] + anchor.width + spacing else location[0] - content.measuredWidth - spacing
                y = location[1] + (anchor.height - content.measuredHeight) / 2
            }
        }
        // Negative positions are raised to 0, so the bubble stays within the screen's top and left
        // edges.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x.coerceAtLeast(0), y.coerceAtLeast(0))
        // The early return for a popup that is already showing keeps the observer from being added
        // twice.
        if (displayUntilBackgrounded) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(backgroundObserver)
        }
    }

    fun dismiss() {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }
}
