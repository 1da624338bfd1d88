/*
 * Shows a text-only rate prompt with three answer buttons under its text. Each button writes its
 * answer and the current time to shared preferences, and only the yes answer also opens the rating
 * URL from the settings.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import app.ads2.Navigator
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingProvider
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Asks the user to rate the app. The answer is kept as AppPromptManager.maybeShowRateDialog reads
 * it (rate_state): "Rate it" ("yes") opens the rating page config.json names, "Not now"
 * ("later") asks again after a while, "No thanks" ("no") never again.
 */
class RateMeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PageItemView(context, attrs) {
    override val showsImage: Boolean
        get() = false

    init {
        // Added after the base init, so the buttons follow the source line inside the text block,
        // in this order.
        addAnswer(res.R.string.rate_app_prompt_rate, "yes")
        addAnswer(res.R.string.rate_app_prompt_later, "later")
        addAnswer(res.R.string.rate_me_no, "no")
    }

    private fun addAnswer(labelRes: Int, state: String) {
        textBlock.addView(Button(context).apply {
            setText(labelRes)
            setOnClickListener {
                // rate_time starts the wait before a "later" is asked again.
                FlipboardManager.instance.sharedPreferences2.edit()
                    .putString("rate_state", state)
                    .putLong("rate_time", System.currentTimeMillis())
                    .apply()
                // Only the yes answer leaves the prompt, and its state has already been stored
                // above.
                if (state == "yes") {
                    // Passes the button's own label along with the rating URL and the rate_me
                    // string.
                    Navigator.openUrl(context, text.toString(), ConfigSettingProvider.setting.appRatingURL, "rate_me")
                }
            }
        })
    }

    override fun bindFeedItem(section: Section?, item: FeedItem) {
        super.bindFeedItem(section, item)
        // An item without a title gets the default rate title.
        if (titleView.visibility == GONE) {
            setTitle(resources.getString(res.R.string.rate_me_title))
        }
    }
}
