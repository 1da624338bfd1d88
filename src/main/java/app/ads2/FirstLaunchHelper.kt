/*
 * Runs first launch. When online, it flags the user as fresh and, on the IO thread, adds the
 * selected and config default sections to the user. It then marks every user section incomplete
 * and refreshes the TOC section plus at most two sections under a FirstLaunchObserver. When an
 * observed section stops loading, the observer either opens the tiles page, running one-time
 * cleanup guarded by the shared handled and finishing flags, or shows an error dialog.
 */
package app.ads2

import app.dialog.DialogBuilder
import android.content.Intent
import dialogs.AlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import app.login.PrivacyPolicyState
import res.R.string as StringRes
import util.ObservableObserver

object FirstLaunchHelper {

    private fun addDefaultSections(
            activity: FlipboardActivity,
            config: ConfigFirstLaunch?,
            sectionsSelected: Set<FirstRunSection>) {
        // Resetting handled on each run lets the post-navigation cleanup run again for this run.
        handled = false
        val set = ArrayList(sectionsSelected)
        // Phones prefer the topic-picker list when the config has one. Otherwise the config's
        // default sections are used, or none when there is no config.
        val rawList = when {
            !FlipboardManager.instance.isTablet() && config?.TopicPickerDefaultSections != null -> config.TopicPickerDefaultSections
            config != null -> config.DefaultSections ?: emptyList()
            else -> emptyList()
        }
        var configCount = 0
        for (section in rawList) {
            if (FlipboardManager.instance.isConfigService(section.remoteid)) {
                // Config-service entries go in from index 2 onward, in list order, clamped to the
                // end. With one selected section, 0+2 <= 1 fails, so the first goes to index 1.
                val position = if (configCount + 2 <= set.size) configCount + 2 else set.size
                set.add(position, section)
                configCount++
            } else {
                set.add(section)
            }
        }
        // Only entries that are not config services become sections, each titled with its own
        // title.
        val sections = set.filter {
            !FlipboardManager.instance.isConfigService(it.remoteid)
        }
                .map { Section(it, it.title) }
        // The third argument is true only for the last section added.
        for ((index, section) in sections.withIndex()) {
            FlipboardManager.instance.user.addSection(section, true, index == sections.size - 1, "firstlaunch", null, null)
        }
        val recentSections = FlipboardManager.instance.user.sections
        refreshSections(activity, recentSections)
    }

    /** Marks all sections incomplete, then refreshes the TOC section and just the first couple to get layouts to draw */
    private fun refreshSections(activity: FlipboardActivity, sections: List<Section>) {
        for (section in sections) {
            section.setIncomplete(true)
        }
        FlipboardManager.instance.user.clearSectionsCache()
        val recentSection = FlipboardManager.instance.user.tocSection
        // Keeps at most the first two sections, and fewer when the list is shorter.
        val firstSections = sections.take(2.coerceAtLeast(0))
        val sectionIds = ArrayList<String>(sections.size)
        for (s in sections) {
            sectionIds.add(s.remoteId)
        }
        // The refresh list holds the TOC section first, then up to two user sections, hence
        // capacity 3; sectionIds carries the ids of every user section.
        FeedUpdater.refreshSections(
                ArrayList<Section>(3).apply {
                    add(recentSection)
                    addAll(firstSections)
                },
                true,
                false,
                -1,
                sectionIds,
                emptyMap(),
                FirstLaunchObserver(activity))
    }

    @JvmStatic
    fun startFirstLaunch(activity: FlipboardActivity) {
        // When offline, it shows an alert and returns before any state changes.
        if (!FlipboardManager.instance.networkManager.isConnected()) {
            val dialog = AlertDialogBuilder()
            dialog.setTitle(StringRes.dialog_network_offline_title)
            dialog.setMessage(activity.getString(StringRes.dialog_network_offline_message))
            dialog.setPositiveButton(StringRes.ok)
            dialog.show(activity.supportFragmentManager, "error")
            return
        }
        activity.toaster.makeText(StringRes.loading_demo_dialog_title).show()
        GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("fresh_user", true).apply()
        // Section setup runs off the main thread, and the observer switches back to the main
        // thread for UI work.
        FlipboardManager.instance.runOnIoThreadWithResult {
            addDefaultSections(activity, PrivacyPolicyState.config(), FlipboardManager.instance.firstRunSections)
        }
    }

    /**
     * Shared across runs. handled lets the cleanup run once per addDefaultSections call; a true
     * finishing skips that cleanup once and is then cleared.
     */
    private var handled: Boolean = false
    var finishing: Boolean = false

    /**
     * Tracks when the first-launch sections have been fetched, then opens the table of contents
     * or shows an error dialog if no items were loaded.
     */
    private class FirstLaunchObserver(private val activity: FlipboardActivity) : ObservableObserver<Section, Section.SectionMessage, Any?> {

        private var exception: Exception? = null
        private var wasInProgress = false
        private var navigated = false

        override fun onEvent(observable: Section, message: Section.SectionMessage, arg: Any?) {
            when (message) {
                Section.SectionMessage.EXCEPTION -> {
                    if (exception == null) {
                        exception = arg as Exception
                    }
                }
                Section.SectionMessage.IN_PROGRESS -> {
                    // True means the section is still loading, so the observer waits for a later
                    // message.
                    if (arg as Boolean) {
                        return
                    }
                    // Once a completed section has items, wasInProgress stays true and later
                    // completions do nothing. A section without items shows the error dialog and
                    // leaves later sections free to trigger navigation.
                    observable.removeObserver(this)
                    if (!wasInProgress) {
                        wasInProgress = observable.hasItems()
                        if (!navigated) {
                            if (wasInProgress) {
                                // Go to TabletTocActivity to show deck of tiles.
                                FlipboardManager.instance.runOnMainThreadFunction {
                                    FlipboardManager.instance.onFirstLaunchDone()
                                    val intent = TabletTocActivity.newIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE)
                                    // CLEAR_TASK together with NEW_TASK replaces the whole task
                                    // stack with the tiles page.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    activity.finish()
                                    activity.startActivity(intent)
                                    // Cleanup runs at most once per run and is skipped when
                                    // finishing is set; finishing is reset afterwards either way.
                                    if (!finishing && !handled) {
                                        handled = true
                                        SignIn.trackFirstLaunch("firstlaunch")
                                        FlipboardManager.instance.setDebugFlag(false)
                                        FlipboardManager.instance.firstRunSections.clear()
                                        GlobalPrefs.getGlobalSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                                    }
                                    finishing = false
                                }
                            } else {
                                FlipboardManager.instance.runOnMainThreadFunction {
                                    val builder = DialogBuilder(activity)
                                    builder.setTitleFromResource(StringRes.dialog_network_offline_title)
                                    builder.setMessage(StringRes.dialog_ad_yield_error_message)
                                    builder.setPositiveButton(StringRes.ok, null)
                                    builder.setNegativeButton(StringRes.dialog_feedback_button) { _, _ ->
                                        HelpshiftManager.openChat(activity)
                                    }
                                    activity.showDialog(builder)
                                }
                            }
                        }
                    }
                }
                else -> {
                }
            }
        }
    }
}
