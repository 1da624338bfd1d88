package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import res.R

/**
 * A person's or a section's name, followed by a verified badge when the account is verified.
 */
class UsernameTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Shows the verified badge after the name when [verifiedType] (the kind of verification, such
     * as "publisher" or "person") is set, and no badge when it is null or empty.
     */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrEmpty()) 0 else R.drawable.ic_verified_small
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, badge, 0)
        compoundDrawablePadding = if (badge == 0) 0 else resources.getDimensionPixelSize(R.dimen.username_verified_badge_padding)
    }
}
