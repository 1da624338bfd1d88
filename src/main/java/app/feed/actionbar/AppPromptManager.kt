/*
 * Counts the distinct content row positions a feed has shown and makes one attempt at the rate
 * prompt once the count reaches a threshold. The attempt is gated by a stored flag in
 * FlipboardManager's preferences, the happy-user check and the activity's state. The flag is
 * written before the dialog opens, so the prompt appears at most once while that flag stays
 * stored, even if the user dismisses it.
 */
package app.feed.actionbar

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.ads2.HappyUserTracker
import flipboard.activities.BaseActivity
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import app.R

/**
 * Asks a happy user (see [HappyUserTracker]) once to rate the app, after they have read a good
 * part of a section feed. Feeds of the briefing ([AdManager.isFromBriefing]) never ask.
 */
class AppPromptManager(private val activity: BaseActivity, private val adManager: AdManager) {
    /** The content rows shown in this feed so far, by list position. */
    private val seenPositions = HashSet<Int>()
    private var asked = false

    /** The feed showed the content row at [position]; the rate prompt may follow. */
    fun onContentRowShown(position: Int) {
        // Once asked is true this instance never tries again, even after reset.
        if (asked || adManager.isFromBriefing) return
        // A set, so scrolling back over a row does not count it twice. Rows 0 to 14 make 15 and
        // trigger the attempt.
        seenPositions.add(position)
        if (seenPositions.size < ROWS_BEFORE_PROMPT) return
        // Set before the checks below, so a failed check, such as an unhappy user or an inactive
        // activity, still uses up this instance's only attempt.
        asked = true
        val prefs = FlipboardManager.instance.sharedPreferences2
        if (prefs.getBoolean(PREF_RATE_PROMPT_SHOWN, false) || !HappyUserTracker.isHappyUser) return
        if (activity.isFinishing || !activity.isActive()) return
        prefs.edit().putBoolean(PREF_RATE_PROMPT_SHOWN, true).apply()
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_app_prompt_title)
            .setMessage(R.string.rate_app_prompt_message)
            .setPositiveButton(R.string.rate_app_prompt_rate) { _, _ -> openStorePage() }
            .setNegativeButton(R.string.rate_app_prompt_later, null)
            .show()
    }

    /** A fresh feed starts counting again (the prompt is still shown at most once). */
    fun reset() {
        seenPositions.clear()
    }

    private fun openStorePage() {
        val packageName = activity.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            activity.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            // Without an app that handles market: links, the store's web page opens in a browser
            // instead.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    companion object {
        /** How many content rows the user sees before the prompt may come. */
        private const val ROWS_BEFORE_PROMPT = 15
        private const val PREF_RATE_PROMPT_SHOWN = "feed_rate_prompt_shown"
    }
}
