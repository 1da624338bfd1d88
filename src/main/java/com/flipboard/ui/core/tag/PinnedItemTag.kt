/*
 * Vertically centred text view that labels a pinned item; it shows the pinned-item string unless
 * the layout already set its own text.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import core.R

/**
 * The small "Pinned" label shown on an item that a magazine's owner pinned to the top of it.
 */
class PinnedItemTag @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        gravity = Gravity.CENTER_VERTICAL
        // Text set in the layout is kept, so only an empty tag gets the default label.
        if (text.isNullOrEmpty()) {
            setText(R.string.pinned_item_tag)
        }
    }
}
