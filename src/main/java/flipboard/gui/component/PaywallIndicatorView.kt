/*
 * Shows a text indicator with a leading icon that opens a popup hint about the paywall, either
 * when tapped or once automatically through showHintIfNeeded. Its look comes from two independent
 * calls: setOverlay picks the text, icon and background colors, and setUseSmallVariant picks the
 * icon bounds and text size. The only state shared outside the view is a boolean in the global
 * shared preferences. showPaywallHint writes it as false and showHintIfNeeded reads it, which
 * limits the automatic hint to a single showing.
 */
package flipboard.gui.component

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import flipboard.gui.FlipboardPopup
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import res.R.color as ColorRes
import res.R.dimen as DimenRes
import res.R.drawable as DrawableRes
import res.R.string as StringRes
import res.R.attr as ThemeColorRes
import util.getColorFromRes
import util.getDrawableFromRes
import util.getThemeColor

/**
 * A clickable indicator which shows a hint about the paywall when tapped.
 */
class PaywallIndicatorView : AppCompatTextView {
    private var overlay = false
    private var useSmallVariant = false

    /**
     * These dimensions are read from resources on first use and cached, so repeated
     * setUseSmallVariant calls do not look them up again.
     */
    private val iconSizeSmall by lazy {
        context.resources.getDimensionPixelSize(DimenRes.paywall_indicator_icon_size_small)
    }
    private val iconSizeRegular by lazy {
        context.resources.getDimensionPixelSize(DimenRes.paywall_indicator_icon_size)
    }
    private val textSizeSmall by lazy {
        context.resources.getDimension(DimenRes.paywall_indicator_text_size_small)
    }
    private val textSizeRegular by lazy {
        context.resources.getDimension(DimenRes.paywall_indicator_text_size)
    }

    /**
     * This is the only constructor, so the view can only be created with an AttributeSet, as
     * inflation supplies. A tap shows the hint in its interactive, dismissible form.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setOnClickListener { view -> showPaywallHint(false) }
    }

    /**
     * Sets whether the view is to be displayed as an overlay.
     */
    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
        val textColor = if (overlay) {
            getColorFromRes(context, ColorRes.inverted_text)
        } else {
            getThemeColor(context, ThemeColorRes.text_primary)
        }
        setTextColor(textColor)
        // The compound drawable gets the same color as the text, so the icon matches the text in
        // both modes.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(textColor))

        val iconTint = if (overlay) {
            getColorFromRes(context, ColorRes.paywall_indicator_overlay_background)
        } else {
            getThemeColor(context, ThemeColorRes.paywall_indicator_background)
        }
        // iconTint is applied to the background, not the icon, so the background drawable keeps
        // its shape and only its color changes.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(iconTint))
    }

    fun getUseSmallVariant(): Boolean = useSmallVariant

    /**
     * Sets whether the small variation of the view is to be displayed.
     */
    fun setUseSmallVariant(useSmallVariant: Boolean) {
        this.useSmallVariant = useSmallVariant

        // A new drawable is fetched on each call and sized explicitly.
        // setCompoundDrawablesRelative uses the bounds a drawable already has rather than its
        // intrinsic size, so without setBounds the icon would not take the chosen size.
        val icon = getDrawableFromRes(context, DrawableRes.paywall_indicator_icon)
        val px = if (useSmallVariant) iconSizeSmall else iconSizeRegular
        icon.setBounds(0, 0, px, px)
        setCompoundDrawablesRelative(icon, null, null, null)
        // The sizes come from getDimension in pixels, so COMPLEX_UNIT_PX keeps them from being
        // scaled a second time as sp.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            if (useSmallVariant) textSizeSmall else textSizeRegular
        )
    }

    /**
     * displayUntilBackgrounded is true only on the automatic path. The tap path passes false,
     * which makes the popup respond to touches, close on outside touches and record a tap event.
     */
    private fun showPaywallHint(displayUntilBackgrounded: Boolean) {
        // Make sure the hint is only automatically shown once.
        GlobalPrefs.getGlobalSharedPrefs().edit()
            .putBoolean("pref_key_auto_show_paywall_indicator_hint", false)
            .apply()
        // The preference above is cleared on both paths, so a user tap also prevents any later
        // automatic showing.
        val popup = FlipboardPopup(
            context, this, FlipboardPopup.Orientation.VERTICAL, false,
            messageResId = StringRes.paywall_indicator_hint_message,
            titleResId = StringRes.paywall_indicator_hint_title,
            displayUntilBackgrounded = displayUntilBackgrounded
        )
        popup.setInteractive(!displayUntilBackgrounded)
        popup.setOutsideTouchable(!displayUntilBackgrounded)
        popup.show()
        // Only the tap path submits a usage event; an automatic showing is not counted.
        if (!displayUntilBackgrounded) {
            val usageEvent = UsageEvent.create(
                UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general
            )
            usageEvent.set(
                UsageEvent.CommonEventData.type, UsageEvent.EventDataType.paywall_indicator
            )
            usageEvent.submit()
        }
    }

    /**
     * Displays a hint about the paywall indicator's purpose if the indicator is
     * visible and the hint has not already been shown automatically.
     */
    fun showHintIfNeeded() {
        // Only VISIBLE counts, so INVISIBLE and GONE both skip the hint. The preference defaults
        // to true, so the hint shows until showPaywallHint has written false once.
        val visible = visibility == VISIBLE
        val shouldAutoShowHint = GlobalPrefs.getGlobalSharedPrefs().getBoolean(
            "pref_key_auto_show_paywall_indicator_hint", true
        )
        if (visible && shouldAutoShowHint) {
            showPaywallHint(true)
        }
    }

    companion object {
        const val HINT_SPACING = 8
    }
}
