/*
 * Builds a developer tools settings screen entirely in code, with no preference XML, grouping
 * switches, lists and action rows into seven categories on one screen. Keyed rows persist through
 * the preference manager into the named shared-preferences file set in onCreatePreferences.
 * Several click handlers call shared singletons and then offer a restart through RestartHelper.
 * The section lookup runs from a numeric-input dialog to tryOpenDebugSection, which fetches an
 * issue on the IO dispatcher, then to tryOpenDebugSectionWithJsonUrl, which builds and opens a
 * synthetic section. Both steps run in the fragment's coroutine scope, which onDestroy cancels.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.config2.ConsentManager
import app.config2.ConsentManager2
import app.config2.LocaleOverride
import flipboard.activities.GenericFragmentActivity
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTemplateChooser
import flipboard.model.NotificationMessage
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notifications.NotificationPresenter as NotificationHelper
import ui.WaitDialog
import app.ads2.setTitle2

class InternalToolsFragment : PreferenceFragmentCompat() {

    /**
     * A supervisor job, so a failure in one launched lookup does not cancel the scope or later
     * lookups.
     */
    private val job = SupervisorJob()

    /**
     * Coroutines launched here default to the main thread; tryOpenDebugSection overrides that with
     * Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any row is created, so every keyed row below reads its initial value from,
        // and persists to, this named file rather than the default shared preferences.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen: PreferenceScreen = preferenceManager.createPreferenceScreen(context)

        // The order of these calls sets the display order: Server, Localization, General, Feeds,
        // Push Notifications, Consent, then GDPR Consent.
        addServerSection(context, preferenceScreen)
        addLocalizationSection(context, preferenceScreen)
        addGeneralSection(context, preferenceScreen)
        addFeedsSection(context, preferenceScreen)
        addPushNotificationSection(context, preferenceScreen)
        addConsentSection(context, preferenceScreen)
        addGdprConsentSection(context, preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    override fun onDestroy() {
        // Cancelling the shared job stops any issue lookup still running on the IO dispatcher; the
        // catch block in tryOpenDebugSection shows how that cancellation surfaces.
        job.cancel()
        super.onDestroy()
    }

    private fun addGeneralSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            key = "pref_app_mode_override"
            title = "Application Mode Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Application Mode Override"
            entries = arrayOf(
                "(Auto-detect)",
                "Phone",
                "Tablet"
            )
            // Values equal the display labels, so the stored string is the label itself: choosing
            // Tablet saves "Tablet", and the default is "(Auto-detect)".
            entryValues = entries
            setDefaultValue(entryValues.first())
            // The change listener runs before the new value is persisted, so the global prefs
            // lookup still sees the old value under this key, and the restart prompt appears only
            // when the choice differs. Returning true lets the value be saved either way.
            setOnPreferenceChangeListener { _, newValue ->
                if (newValue != GlobalPrefs.getGlobalSharedPrefs().getString("pref_app_mode_override", null)) {
                    RestartHelper.showRestartDialog(context, "Application Mode Changed")
                }
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Test crash"
            summary = "Throws an exception, crashing the app"
            setOnPreferenceClickListener {
                // The exception escapes the click listener on the main thread, so the app crashes
                // by design.
                throw RuntimeException("Test crash")
            }
            isIconSpaceReserved = false
        })

        category.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_should_show_location_dialog"
            title = "Show local topics dialog"
            summary = "on cold app launch"
            // Prompts a restart on every toggle without comparing values, since any change of a
            // two-state switch is a real change.
            setOnPreferenceChangeListener { _, _ ->
                RestartHelper.showRestartDialog(context, "Should show local topics dialog changed")
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Dialog Viewer"
            fragment = DialogViewerFragment::class.java.name
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Jira Selected Section attachment viewer"
            setOnPreferenceClickListener {
                // Prefills the number saved by tryOpenDebugSection on the last lookup, or an empty
                // field on first use.
                val defaultText = GlobalPrefs.getGlobalSharedPrefs().getString("pref_default_jira_number", "")

                val bodyView = View.inflate(context, R.layout.home_dialog_jira_open, null)
                val jiraEditText = bodyView.findViewById<EditText>(R.id.jira_edit)
                // Numeric keyboard, since only the digits of an issue number are expected.
                jiraEditText.inputType = InputType.TYPE_CLASS_NUMBER
                jiraEditText.setText(defaultText)

                // Both open buttons trim the text and differ only in the isInHomeCarousel flag
                // they pass on; Cancel just closes the dialog.
                val dialog = MaterialAlertDialogBuilder(context).setTitle2("Enter Jira number")
                        .setView(bodyView)
                        .setPositiveButton("Open") { _, _ ->
                            val jiraNumber = jiraEditText.text.toString().trim()
                            tryOpenDebugSection(jiraNumber, isInHomeCarousel = false)
                        }
                        .setNeutralButton("Open in HomeCarousel") { _, _ ->
                            val jiraNumber = jiraEditText.text.toString().trim()
                            tryOpenDebugSection(jiraNumber, isInHomeCarousel = true)
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create()

                // Asks for the soft keyboard to appear as soon as the dialog window shows.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                dialog.show()
                // Focus and select-all run after show, so the prefilled number is highlighted and
                // typing replaces it.
                jiraEditText.requestFocus()
                jiraEditText.selectAll()

                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addLocalizationSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Locale Override"
            // Shows the current override, or the system locale with a note; see getLocaleSummary.
            summary = getLocaleSummary()
            setOnPreferenceClickListener {
                // Captured before the picker opens so the callback can tell whether the effective
                // locale actually changed.
                val oldLocale = LocaleOverride.effectiveLocale
                LocaleOverride.showLocalePicker(context) {
                    summary = getLocaleSummary()
                    // Picking the same locale again refreshes the summary but skips the restart
                    // prompt.
                    if (LocaleOverride.effectiveLocale != oldLocale) {
                        RestartHelper.showRestartDialog(context, "Locale changed")
                    }
                }
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addPushNotificationSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (addedpost)"
            setOnPreferenceClickListener {
                // Each of the first three mock rows builds a message addressed to the current
                // user's id, with a placeholder actor (uid 0) and magazine, and hands it straight
                // to the notification presenter; only the group type, alert text and usage event
                // type differ between them.
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.userId.toString()
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0L
                            name = "Somebody"
                            image = "https://assets.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                }
                NotificationHelper.show(context, message)
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (commentedyourpost)"
            setOnPreferenceClickListener {
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.userId.toString()
                    alert = "Somebody commented on your flip in Some Magazine"
                    group = NotificationMessage.Group().apply {
                        type = "commentedYourPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0L
                            name = "Somebody"
                            image = "https://assets.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedyourpost"
                }
                NotificationHelper.show(context, message)
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification (commentedpostyoucommented)"
            setOnPreferenceClickListener {
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.userId.toString()
                    alert = "Somebody also commented on your flip in Some Magazine"
                    group = NotificationMessage.Group().apply {
                        type = "commentedPostYouCommented"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0L
                            name = "Somebody"
                            image = "https://assets.example/images/logo-250.png"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedpostyoucommented"
                }
                NotificationHelper.show(context, message)
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Mock push notification story"
            setOnPreferenceClickListener {
                // Unlike the three rows above, this message has no group; it sets a title, a small
                // image and a deep-link action URL instead.
                val message = NotificationMessage().apply {
                    uid = FlipboardManager.instance.user.userId.toString()
                    title = "Ukraine Crisis"
                    alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                    smallImage = "https://ic-cdn.example/storage.googleapis.com/0948595c73642bb0830e17ac46142746a7a4915f/_small.jpeg"
                    actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FsampleMagazine%253Am%253A0"
                    usage_event_type = "fl.soc.addedpost"
                }
                NotificationHelper.show(context, message)
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addServerSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Flap base URL"
            // The summary shows the base URL in effect, and the chooser callback refreshes it.
            summary = FlapBaseUrlOverride.baseUrl
            setOnPreferenceClickListener {
                FlapBaseUrlOverride.showBaseUrlChooser(context) {
                    summary = FlapBaseUrlOverride.baseUrl
                    // Unlike the locale row, the restart prompt appears whenever the chooser
                    // callback fires, even if the same URL was picked again.
                    RestartHelper.showRestartDialog(context, "Flap base URL changed")
                }
                true
            }
            isIconSpaceReserved = false
        })

        category.addPreference(SwitchPreferenceCompat(context).apply {
            // The switch only stores this key; the companion's isServerTracingEnabled reads it
            // from the global prefs, defaulting to false.
            key = "force_enable_server_tracing"
            title = "Force enable server tracing"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Request Logs"
            setOnPreferenceClickListener {
                startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addFeedsSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(Preference(context).apply {
            title = "Force section template (temporarily)"
            // When no template is forced, the summary shows "(Not forced)"; otherwise it shows the
            // template's name.
            summary = SectionTemplateChooser.getForcedTemplate()?.name ?: "(Not forced)"
            setOnPreferenceClickListener {
                // The callback writes the selected value straight into the summary, so the row
                // reflects the last pick made while the screen is open.
                SectionTemplateChooser.showTemplateDialog(context) { selected ->
                    summary = selected
                }
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addConsentSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "Consent"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        category.addPreference(ListPreference(context).apply {
            key = "pref_key_override_enable_ccpa_consent"
            title = "Override enable CCPA consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable CCPA consent"
            // Labels come from each enum constant's displayName, while stored values are ordinals
            // as strings, so the constant at ordinal 2 is saved as "2"; reordering the enum would
            // change what already-saved values mean.
            entries = ConsentManager.CcpaOverride.values().map {
                it.displayName
            }.toTypedArray()
            entryValues = ConsentManager.CcpaOverride.values().map {
                it.ordinal.toString()
            }.toTypedArray()
            // The default is the NO_OVERRIDE ordinal, so before any choice is made the summary
            // shows that constant's label.
            setDefaultValue(ConsentManager.CcpaOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        })

        category.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_consent_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Clear all consent data"
            setOnPreferenceClickListener {
                // Clears stored CCPA consent state, then offers a restart; this row has no key of
                // its own, so the preference manager persists nothing for it.
                ConsentManager.clearConsentPrefs(context)
                RestartHelper.showRestartDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        })
    }

    private fun addGdprConsentSection(context: Context, root: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            title = "GDPR Consent"
            isIconSpaceReserved = false
        }
        root.addPreference(category)

        // Uses the same ordinal-string scheme as the CCPA list, but over GdprOverride constants
        // and a separate key, so the two overrides are stored independently.
        category.addPreference(ListPreference(context).apply {
            key = "pref_key_override_enable_gdpr_consent"
            title = "Override enable GDPR consent"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Override enable GDPR consent"
            entries = ConsentManager2.GdprOverride.values().map {
                it.displayName
            }.toTypedArray()
            entryValues = ConsentManager2.GdprOverride.values().map {
                it.ordinal.toString()
            }.toTypedArray()
            setDefaultValue(ConsentManager2.GdprOverride.NO_OVERRIDE.ordinal.toString())
            isIconSpaceReserved = false
        })

        category.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_gdpr_staging_environment"
            title = "Use Staging Environment"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        category.addPreference(Preference(context).apply {
            title = "Clear all GDPR consent data"
            setOnPreferenceClickListener {
                ConsentManager2.clearConsentPreferences(context)
                RestartHelper.showRestartDialog(context, "Consent data cleared")
                true
            }
            isIconSpaceReserved = false
        })
    }

    /**
     * Lets code running on the IO dispatcher show a toast, since the toast is created and shown
     * inside the switch to the main thread.
     */
    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * Shows a wait dialog, remembers the input, then looks up the issue off the main thread. Every
     * outcome dismisses the dialog, either here or in tryOpenDebugSectionWithJsonUrl.
     */
    private fun tryOpenDebugSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        val dialog = WaitDialog(activity, "Just wait \u23f3")
        dialog.show()

        // Save the jira number to be used as default next time
        GlobalPrefs.getGlobalSharedPrefs().edit().apply {
            // The number is saved before the fetch starts, so even a failed lookup is remembered;
            // apply() writes asynchronously without blocking the main thread.
            putString("pref_default_jira_number", jiraNumberInput)
        }.apply()

        // Both client calls, for the issue and then for its section JSON, run one after the other
        // on the IO dispatcher inside the fragment's scope.
        scope.launch(Dispatchers.IO) {
            try {
                // The issue's attachments are searched for one named exactly selectedSection.json.
                // A missing attachments list or no match yields null and falls to the error
                // branch, so an issue with only screenshot.png attached shows the error toast.
                FlipboardManager.instance
                        .settingsProvider
                        .jiraClient
                        .getIssue(jiraNumberInput)
                        .let { response ->
                            response.fields.attachments
                                    ?.find { it.filename == "selectedSection.json" }
                                    ?.jsonUrl
                        }
                        ?.let { selectedSectionJsonUrl ->
                            tryOpenDebugSectionWithJsonUrl(selectedSectionJsonUrl, jiraNumberInput, dialog, isInHomeCarousel)
                        }
                        ?: run {
                            // This branch is reached only when no matching attachment was found,
                            // because tryOpenDebugSectionWithJsonUrl returns Unit, which is
                            // non-null, and catches its own failures.
                            showToastOnMainThread("Error retrieving selected section from given issue")
                            dialog.dismiss()
                        }
            } catch (ex: Throwable) {
                // Dismissed first: when onDestroy cancelled the job, the toast's switch to the
                // main thread throws.
                dialog.dismiss()
                showToastOnMainThread(ex.message)
            }

        }
    }

    /**
     * Runs in the caller's IO context. It fetches the section JSON from the attachment URL, wraps
     * it in a synthetic section keyed by the issue number, and opens it. It catches every failure
     * itself, so the caller's error branch never sees them.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
            selectedSectionJsonUrl: String,
            jiraNumberInput: String,
            dialog: Dialog,
            isInHomeCarousel: Boolean
    ) {
        try {
            FlipboardManager.instance
                    .settingsProvider
                    .jiraClient
                    .getSelectedSection(selectedSectionJsonUrl)
                    .let { selectedSection ->

                        val debugSectionId = "flipboard/synthetic/debug_section_$jiraNumberInput"
                        // The section id is built from the input, so issue 1234 gives
                        // "flipboard/synthetic/debug_section_1234", and reopening the same issue
                        // reuses that id; a missing title falls back to a fixed placeholder.
                        val section = SectionNavigator.fromSidebar(
                                sectionId = debugSectionId,
                                feedType = selectedSection.tocSection.feedType,
                                title = selectedSection.tocSection.title ?: "This section didn't have a title",
                                sidebar = selectedSection.sidebar,
                                items = selectedSection.items
                        )

                        // The extra tells the opened screen whether to mock the home carousel. If
                        // the fragment was detached during the fetch, requireContext throws, and
                        // the catch below handles it.
                        section.open(requireContext(), "internalToolsFragment") {
                            putExtra("mock_home_carousel", isInHomeCarousel)
                        }

                        // The dialog is dismissed only after open returns, so the wait dialog
                        // covers the whole fetch and build.
                        dialog.dismiss()
                    }
        } catch (ex: Throwable) {
            // The dialog is dismissed before the toast, for the same reason given in
            // tryOpenDebugSection's catch block.
            dialog.dismiss()
            showToastOnMainThread(ex.message)
        }
    }

    companion object {
        /**
         * A static accessor for the tracing switch, usable without a fragment instance; it returns
         * false when the key was never written.
         */
        fun isServerTracingEnabled(): Boolean =
            GlobalPrefs.getGlobalSharedPrefs().getBoolean("force_enable_server_tracing", false)

        /**
         * Returns the override string when one is set; otherwise it appends a suffix to the system
         * locale, so a system locale of en_US gives "en_US (following system locale)".
         */
        private fun getLocaleSummary(): String {
            val localeOverride = LocaleOverride
            return localeOverride.localeOverride ?: (localeOverride.systemLocale + " (following system locale)")
        }
    }
}
