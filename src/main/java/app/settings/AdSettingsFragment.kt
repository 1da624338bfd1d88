/*
 * Builds a debug settings screen for ad behaviour entirely in code: one master switch and four
 * categories whose widgets store values under fixed keys. onCreatePreferences sets the preference
 * file, adds the master switch, installs the screen, then calls the four category builders. Each
 * builder hangs its category on the master switch, so turning it off disables the category and
 * everything in it. Keyed switches and lists persist themselves. Keyless rows read current values
 * from BaseUrlSettings, DebugAdOverrides or ConfigSettingStore for their summaries, and open
 * dialogs through companion handlers that refresh those summaries afterwards.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.BaseUrlSettings
import flipboard.service.ConfigSettingStore
import flipboard.service.DebugAdOverrides
import flipboard.service.GlobalPrefs
import util.BrowserLauncher

class AdSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The file name is set before any widget is created, so every keyed widget built below reads
     * and writes that file rather than the default one.
     */
    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        // The master switch defaults to on. Its key is the dependency named by every category
        // below, so it has to be on the screen before they are added.
        preferenceScreen.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        })

        // The screen must be installed here, before the categories. Setting a dependency resolves
        // the key through the manager's current screen, and with no screen installed the library
        // cannot find the master switch and throws IllegalStateException.
        setPreferenceScreen(preferenceScreen)

        // Call order sets display order, because preferences show in insertion order: General,
        // Flint, GAM, then the test-mode category.
        addGeneralCategory(context, preferenceScreen)
        addFlintCategory(context, preferenceScreen)
        addGamCategory(context, preferenceScreen)
        addAmazonCategory(context, preferenceScreen)
    }

    /**
     * The category joins the screen before its dependency is set so the key lookup can reach the
     * master switch. Its children take on the category's disabled state through the parent.
     */
    private fun addGeneralCategory(context: Context, preferenceScreen: PreferenceScreen) {
        val generalCategory = PreferenceCategory(context).apply {
            title = "General"
            this.isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(generalCategory)

        // Dependency on Global kill switch pref
        generalCategory.dependency = "pref_key_enable_ads"

        generalCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ad_fetch_toast"
            title = "Enable ad fetch toast"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        // Entries and entryValues pair by index. The first label shows the configured value, read
        // once now from ConfigSettingStore, and maps to the sentinel "-1", meaning no override;
        // "0" to "9" map to themselves. ListPreference stores these values as strings.
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_prep_override_flipping"
            title = "Ad Prep Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (Flipping)"
            entries = arrayOf(
                "(No override, default: ${ConfigSettingStore.getSetting().adPrep})",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1") // Default to "(No override, default: ...)"
            isIconSpaceReserved = false
        })

        // Same layout as the Flipping list, except that the default label reads adPrepNGL.
        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_prep_override_ngl"
            title = "Ad Prep Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Prep Override (NGL)"
            entries = arrayOf(
                "(No override, default: ${ConfigSettingStore.getSetting().adPrepNGL})",
                "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
            )
            entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
            setDefaultValue("-1") // Default to "(No override, default: ...)"
            isIconSpaceReserved = false
        })

        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_flipping"
            title = "Ad Insertion Range Override (Flipping)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (Flipping)"
            // The default label clamps the configured range to at least 1, so a configured 0 is
            // shown as 1, matching the lowest choosable value, since no "0" is offered.
            entries = arrayOf(
                "(No override, default: ${ConfigSettingStore.getSetting().adInsertionRange.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1") // Default to "(No override, default: ...)"
            isIconSpaceReserved = false
        })

        generalCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_ad_insertion_range_override_ngl"
            title = "Ad Insertion Range Override (NGL)"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Ad Insertion Range Override (NGL)"
            entries = arrayOf(
                "(No override, default: ${ConfigSettingStore.getSetting().adInsertionRangeNGL.coerceAtLeast(1)})",
                "1", "2", "3", "4", "5"
            )
            entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
            setDefaultValue("-1") // Default to "(No override, default: ...)"
            isIconSpaceReserved = false
        })

        // This row has no key, so nothing is persisted. Its summary is the URL read at build time
        // and does not change while the screen stays open; it is empty when no URL has been
        // stored.
        generalCategory.addPreference(Preference(context).apply {
            title = "Copy the last ad report's S3 url"
            summary = getLastAdReportUrl()
            setOnPreferenceClickListener {
                onCopyAdReportUrlClick(context, it)
            }
            isIconSpaceReserved = false
        })
    }

    private fun addAmazonCategory(context: Context, preferenceScreen: PreferenceScreen) {
        val amazonCategory = PreferenceCategory(context).apply {
            title = "Amazon"
            this.isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(amazonCategory)

        // Dependency on Global kill switch pref
        amazonCategory.dependency = "pref_key_enable_ads"

        amazonCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_amazon_aps_test_mode"
            title = "Enable Amazon ads test mode"
            setDefaultValue(false)
            // The listener runs before the new value is stored, and returning true lets it be
            // stored. The restart dialog therefore appears while the old value is still persisted.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onAmazonTestModeChanged(context, this, newValue)
            }
            isIconSpaceReserved = false
        })
    }

    private fun addFlintCategory(context: Context, preferenceScreen: PreferenceScreen) {
        val flintCategory = PreferenceCategory(context).apply {
            title = "Flint"
            this.isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(flintCategory)

        flintCategory.dependency = "pref_key_enable_ads"

        // The base URL row shows the URL from BaseUrlSettings at build time. Its click opens a
        // dialog whose callback refreshes the summary and asks for a restart.
        flintCategory.addPreference(Preference(context).apply {
            title = "Flint base URL"
            summary = BaseUrlSettings.getBaseUrl()
            setOnPreferenceClickListener {
                onFlintBaseUrlClick(context, this, it)
            }
            isIconSpaceReserved = false
        })

        // Summaries come from the companion label getters, which re-read the override on every
        // access. The dialog callbacks can therefore refresh them to the new value, or to "(No
        // override)" when it is null.
        flintCategory.addPreference(Preference(context).apply {
            title = "Ad override"
            summary = adOverrideLabel
            setOnPreferenceClickListener {
                onAdOverrideClick(context, this, it)
            }
            isIconSpaceReserved = false
        })

        flintCategory.addPreference(Preference(context).apply {
            title = "Order override"
            summary = orderOverrideLabel
            setOnPreferenceClickListener {
                onOrderOverrideClick(context, this, it)
            }
            isIconSpaceReserved = false
        })

        // Entry values are seconds stored as strings. "-1" keeps the configured timeout shown in
        // the first label, and "0" is labelled as disabling the cap. The rest are literal seconds;
        // for example, "1 minute (60s)" stores "60".
        flintCategory.addPreference(ListPreference(context).apply {
            key = "pref_key_persistent_video_ad_frequency_cap_override"
            title = "Persistent Video Ad Frequency Cap Override"
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            dialogTitle = "Persistent Video Ad Frequency Cap Override"
            entries = arrayOf(
                "(No override, default: ${ConfigSettingStore.getSetting().showPersistentVideoTimeoutSeconds}s)",
                "Disable frequency cap",
                "30 seconds",
                "1 minute (60s)",
                "5 minutes (300s)",
                "1 hour (3600s)"
            )
            entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
            setDefaultValue("-1") // Default to "(No override, default: ...)"
            isIconSpaceReserved = false
        })
    }

    private fun addGamCategory(context: Context, preferenceScreen: PreferenceScreen) {
        val gamCategory = PreferenceCategory(context).apply {
            title = "GAM"
            this.isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(gamCategory)

        gamCategory.dependency = "pref_key_enable_ads"

        gamCategory.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        gamCategory.addPreference(
            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                // Hidden from the list but still added, keyed and given a default, so its stored
                // value and change listener exist even though it cannot be toggled from this
                // screen.
                isVisible = false
                setDefaultValue(false)
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    onGamDebugMenuChanged(context, this, newValue)
                }
                isIconSpaceReserved = false
            }
        )

        // The three override rows share one pattern. A click opens a DebugAdOverrides dialog whose
        // callback writes the re-read label into this row's summary, and returning true reports
        // the click as handled.
        gamCategory.addPreference(Preference(context).apply {
            title = "GAM Ad Unit ID Override"
            summary = gamAdUnitIdLabel
            setOnPreferenceClickListener {
                onGamAdUnitIdClick(context, this, it)
            }
            isIconSpaceReserved = false
        })

        gamCategory.addPreference(Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = preRollAdUnitIdLabel
            setOnPreferenceClickListener {
                onPreRollAdUnitIdClick(context, this, it)
            }
            isIconSpaceReserved = false
        })

        gamCategory.addPreference(Preference(context).apply {
            title = "FLCPM Override"
            summary = flcpmLabel
            setOnPreferenceClickListener {
                onFlcpmClick(context, this, it)
            }
            isIconSpaceReserved = false
        })
    }

    /**
     * Handlers and labels live in the companion and keep no fragment reference; each handler
     * receives the context and the row to refresh from the builder.
     */
    companion object {

        /**
         * Falls back to an empty string both when the key is absent and when getString returns
         * null.
         */
        fun getLastAdReportUrl(): String {
            return GlobalPrefs.getGlobalSharedPrefs().getString("last_ad_report_url", "") ?: ""
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a getLastAdReportUrl call right after sees the new value.
         */
        fun setLastAdReportUrl(value: String) {
            GlobalPrefs.getGlobalSharedPrefs().edit().putString("last_ad_report_url", value).apply()
        }

        /**
         * Each label is a computed getter evaluated on every read rather than cached, so a read
         * after a dialog closes reflects the new override; null maps to "(No override)".
         */
        private val adOverrideLabel: String
            get() = BaseUrlSettings.instance.adOverride ?: "(No override)"

        private val orderOverrideLabel: String
            get() = BaseUrlSettings.instance.orderOverride ?: "(No override)"

        private val gamAdUnitIdLabel
            get() = DebugAdOverrides.instance.gamUnitIdOverride ?: "(No override)"

        private val preRollAdUnitIdLabel
            get() = DebugAdOverrides.instance.prerollAdUnitIdOverride ?: "(No override)"

        private val flcpmLabel
            get() = DebugAdOverrides.instance.flcpmOverride ?: "(No override)"

        private fun onGamAdUnitIdClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            DebugAdOverrides.instance.showUnitIdOverrideDialog(context) {
                preference.summary = gamAdUnitIdLabel
            }
            return true
        }

        private fun onPreRollAdUnitIdClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            DebugAdOverrides.instance.showPrerollAdOverrideDialog(context) {
                preference.summary = preRollAdUnitIdLabel
            }
            return true
        }

        private fun onFlcpmClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            DebugAdOverrides.instance.showFlcpmOverrideDialog(context) {
                preference.summary = flcpmLabel
            }
            return true
        }

        /**
         * Reads the URL again at click time instead of using the row's summary, so the current
         * stored value is copied. With nothing stored it copies an empty string and still shows
         * the toast.
         */
        private fun onCopyAdReportUrlClick(context: Context, preference: Preference): Boolean {
            BrowserLauncher.copyToClipboard(context, getLastAdReportUrl())
            Toast.makeText(context, "Copied!", Toast.LENGTH_LONG).show()
            return true
        }

        /**
         * newValue arrives as Any?, and only a Boolean true counts as enabled; any other value,
         * null included, produces the "disabled" text. Returning true accepts the change.
         */
        private fun onAmazonTestModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
            RestartHelper.showRestartDialog(
                context,
                "Test mode ${if (newValue == true) "enabled" else "disabled"}"
            )
            return true
        }

        /**
         * Unlike the other override callbacks, this one also asks for a restart after refreshing
         * the summary. It takes the summary from BaseUrlSettings.getBaseUrl() rather than from a
         * label getter.
         */
        private fun onFlintBaseUrlClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            BaseUrlSettings.instance.showBaseUrlDialog(context) {
                preference.summary = BaseUrlSettings.getBaseUrl()
                RestartHelper.showRestartDialog(context, "Flint base URL changed")
            }
            return true
        }

        private fun onAdOverrideClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            BaseUrlSettings.instance.showAdOverrideDialog(context) {
                preference.summary = adOverrideLabel
            }
            return true
        }

        private fun onOrderOverrideClick(context: Context, preference: Preference, clicked: Preference): Boolean {
            BaseUrlSettings.instance.showOrderOverrideDialog(context) {
                preference.summary = orderOverrideLabel
            }
            return true
        }

        /**
         * Uses the same message rule as the test-mode handler: only Boolean true reads as
         * "enabled", and the change is always accepted.
         */
        private fun onGamDebugMenuChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
            RestartHelper.showRestartDialog(
                context,
                "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}"
            )
            return true
        }
    }
}
