/*
 * Builds one equally wide button for each titled Ad.Button and colors it from the ButtonInfo's
 * colors. bind builds the buttons; setVideoInfo separately supplies the ad that taps use for video
 * and reporting. A tap is ignored while FlipboardManager blocks interaction. Otherwise a
 * play_video button of an ad with video info reports tap_to_expand and launches the video when it
 * has a URL. Any other tap, or a play_video tap on an ad without video info, opens the button's
 * click URL and reports the click. Both launches block further taps for a second.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import app.ads2.VideoLauncher
import flipboard.model.Ad
import flipboard.service.AdService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.BrowserLauncher

/**
 * The call-to-action buttons shown over an ad's image ([Ad.ButtonInfo]), side by side. A tap on
 * a button plays the ad's video (for buttons that ask for it, when the ad has one) or opens the
 * button's landing page and reports the click.
 */
class AdButtonGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var section: Section? = null

    /** The ad the buttons belong to: its video and tracking values are used by the taps. */
    private var ad: Ad? = null

    /** The ad's own click tracking URLs, used for buttons that bring none. */
    private var adClickTrackingUrls: List<String>? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /** Shows the buttons of [buttonInfo], for an ad shown in [section]. */
    fun bind(section: Section?, buttonInfo: Ad.ButtonInfo, clickTrackingUrls: List<String>?) {
        this.section = section
        adClickTrackingUrls = clickTrackingUrls
        // Removing the old buttons lets a recycled view be bound again without stacking buttons.
        removeAllViews()
        val density = resources.displayMetrics.density
        // Sizes are in dp converted to pixels: at density 2, padding is 24 px and margin 8 px.
        val padding = (12 * density).toInt()
        val margin = (4 * density).toInt()
        // A missing or unparsable color falls back to the default fill or white text.
        val fill = parseColor(buttonInfo.background_color, DEFAULT_BACKGROUND)
        val textColor = parseColor(buttonInfo.text_color, Color.WHITE)
        // A null button list shows nothing, and buttons without a title are skipped.
        buttonInfo.buttons.orEmpty().filter { !it.title.isNullOrEmpty() }.forEach { button ->
            val view = TextView(context).apply {
                text = button.title
                gravity = Gravity.CENTER
                maxLines = 1
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setPadding(padding, padding / 2, padding, padding / 2)
                background = GradientDrawable().apply {
                    setColor(fill)
                    cornerRadius = 4 * density
                }
                setOnClickListener { onButtonTapped(button) }
            }
            // Width 0 with weight 1 gives every button an equal share of the row.
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(margin, margin, margin, margin)
            })
        }
    }

    /** The ad whose video a button may play, and whose values the taps report. */
    fun setVideoInfo(ad: Ad) {
        // Until this is called, ad is null, so a tap never plays a video and click reports carry
        // no ad.
        this.ad = ad
    }

    private fun onButtonTapped(button: Ad.Button) {
        val manager = FlipboardManager.getInstanceOrNull()
        // A null manager means nothing is blocked and the tap goes on.
        if (manager?.isInteractionBlocked == true) {
            return
        }
        val ad = ad
        val videoInfo = ad?.video_info
        // A play_video button whose ad has no video info falls through to the click-URL branch.
        if (button.play_video && videoInfo != null) {
            // The tap_to_expand metric is reported even when the video has no URL and nothing is
            // launched.
            AdService.trackMetric(ad.metric_values?.tap_to_expand, ad, true, false)
            if (videoInfo.url != null) {
                // Blocking before the launch swallows repeated taps during the next
                // TAP_BLOCK_MILLIS.
                manager?.blockInteractionFor(TAP_BLOCK_MILLIS)
                VideoLauncher.launchAdVideo(context, videoInfo, section)
            }
        } else if (button.click_url != null) {
            // Without an activity the tap does nothing, and no click is reported.
            val activity = BrowserLauncher.findActivity(context) ?: return
            manager?.blockInteractionFor(TAP_BLOCK_MILLIS)
            AdService.openClickUrl(activity, section, ad, button.click_url)
            // The button's own tracking URLs take precedence; the ad's list is used only when the
            // button has none.
            AdService.trackClick(button.click_value, button.click_tracking_urls ?: adClickTrackingUrls, ad, false)
        }
    }

    private fun parseColor(value: String?, default: Int): Int =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default

    private companion object {
        /** A semi-opaque dark fill, readable over any image. */
        const val DEFAULT_BACKGROUND = 0xCC222222.toInt()

        /** How long further taps are ignored after one opened a page or video. */
        const val TAP_BLOCK_MILLIS = 1000L
    }
}
