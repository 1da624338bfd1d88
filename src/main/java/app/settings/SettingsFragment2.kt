/*
 * Builds the main settings screen in code. onCreatePreferences points the preference manager at
 * the "flipboard_settings" store, then adds account, notifications and privacy, display, social,
 * data, help and developer categories, in that order, to a new screen and installs it. Each entry
 * opens a sub-fragment by class name, starts an activity through its intent, or runs a click
 * listener that mostly needs the host to be a FlipboardActivity. One shared-preferences listener
 * is registered on two global stores in onCreate and removed in onDestroy. It rewrites the
 * summaries of four keyed entries when the values behind them change, so those keys must match
 * between the builders and the listener.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads2.HelpshiftManager
import app.ads2.LocalTopicPrompt
import app.ads2.Navigator
import app.ads2.ThemeManager
import app.ads2.setTitleFromResource
import app.config2.ConsentManager
import app.config2.ConsentManager2
import app.events.DefaultObserver
import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.preference.CheckBoxPreferenceWithContextualHelp
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.ConfigSettingStore
import flipboard.service.ContentGuideSettings
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import app.extensions.observeOnMainThread
import res.R.string as StringRes
import alerts.DialogBuilder

/**
 * Entries are created programmatically with isIconSpaceReserved = false on each one, so rows line
 * up flush with no empty icon column; any new entry needs the same flag to match.
 */
class SettingsFragment2 : PreferenceFragmentCompat() {

    companion object {
        @JvmField
        val DEFAULT_SPAN = 8
    }

    // Refreshes the summaries that depend on settings changed elsewhere.
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        when(key) {
            "cache_location",
            "cache_size" -> findPreference<Preference>("pref_key_content_cache")?.apply {
                // Cache location and cache size both feed one description, so a change to either
                // key rebuilds the whole summary from describeCache rather than patching part of
                // it.
                summary = CacheSettingsFragment.describeCache()
            }
            "mobile_data" -> findPreference<Preference>("pref_key_reduce_data_usage")?.apply {
                setSummary(AutoplayPreferenceFragment.getCurrentDisplayNameResId())
            }
            "pref_key_day_night_mode" -> findPreference<Preference>("pref_key_display_theme")?.apply {
                setSummary(ThemeManager.getSavedMode().displayNameResId)
            }
            "pref_key_ngl_toggle" -> findPreference<Preference>("pref_key_display_mode")?.apply {
                // findPreference returns null when an entry was never added, for example the
                // display mode row on tablets, so the safe call turns a matching change into a
                // no-op instead of a crash.
                setSummary(DisplayModeFragment.summaryResId())
            }
        }
    }

    /**
     * Three outcomes: logged out with branch disabled gives log in, sign up and reset rows; logged
     * out with branch enabled leaves this category empty; logged in gives the account and
     * update-account rows.
     */
    private fun addAccountSection(context: Context, preferenceScreen: PreferenceScreen) {
        // This category has no title and is collapsible, unlike the plain PreferenceCategory used
        // for the titled sections further down.
        val accountSection = FLPreferenceCategory(context).apply {
            isCollapsible = true
            isIconSpaceReserved = false
        }

        preferenceScreen.addPreference(accountSection)

        if (!FlipboardManager.instance.user.isLoggedIn) {
            if (!FlipboardManager.instance.isBranchEnabled) {
                accountSection.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_log_in_title)
                    setSummary(StringRes.settings_log_in_summary)
                    setOnPreferenceClickListener {
                        launchLogin(false)
                        true
                    }
                    isIconSpaceReserved = false
                })

                accountSection.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_sign_up_title)
                    setSummary(StringRes.settings_sign_up_summary)
                    setOnPreferenceClickListener {
                        launchLogin(true)
                        true
                    }
                    isIconSpaceReserved = false
                })


                accountSection.addPreference(
                    Preference(context).apply {
                        setTitle(StringRes.settings_reset_title)
                        setOnPreferenceClickListener {
                            // The enter event is submitted before the dialog is built, so every
                            // tap on the reset row is counted even if the dialog never appears.
                            val event = UsageEvent.create(
                                UsageEvent.EventAction.enter,
                                UsageEvent.EventCategory.alert
                            )
                            event.set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.reset_data_and_settings
                            )
                            event.submit(true)
                            // The positive-button handler and the dismiss listener both close over
                            // this flag. The button sets it before the dialog dismisses, so the
                            // exit event reports success 1 only for a confirmed reset and 0 for
                            // cancel, back or an outside tap.
                            var positiveButtonTapped = false
                            val dialog = DialogBuilder(context).apply {
                                setTitleFromResource(StringRes.settings_reset_dialog_title)
                                setMessage(StringRes.settings_reset_dialog_message)
                                setPositiveButton(StringRes.settings_reset_confirm) { di, i ->
                                    positiveButtonTapped = true
                                    // activity is the fragment's current host and can be null if
                                    // the fragment has detached by the time the button is pressed.
                                    FlipboardManager.instance.resetApp(activity)
                                }
                                setNegativeButton(StringRes.cancel, null)
                                setOnDismissListener { di ->
                                    val event2 = UsageEvent.create(
                                        UsageEvent.EventAction.exit,
                                        UsageEvent.EventCategory.alert
                                    )
                                    event2.set(
                                        UsageEvent.CommonEventData.type,
                                        UsageEvent.EventDataType.reset_data_and_settings
                                    )
                                    event2.set(
                                        UsageEvent.CommonEventData.success,
                                        if (positiveButtonTapped) 1 else 0
                                    )
                                    event2.submit(true)
                                }
                            }

                            dialog.show()
                            true
                        }
                        isIconSpaceReserved = false
                    })
            }
        } else {
            accountSection.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_account_title)
                // Setting a fragment class name makes the host navigate to that fragment on click
                // through the preference framework's fragment callback; no click listener is
                // involved.
                fragment = SettingsFragment::class.java.name
                isIconSpaceReserved = false
            })

            accountSection.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_update_account_title)
                // With no click listener attached, a click falls through to this intent and starts
                // the activity.
                intent = Intent(context, UpdateAccountActivity::class.java)
                isIconSpaceReserved = false
            })
        }
    }

    private fun addNotificationsSection(context: Context, preferenceScreen: PreferenceScreen) {
        val notificationsSection = FLPreferenceCategory(context).apply {
            isCollapsible = true
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(notificationsSection)

        // Push notification settings appear only when both the grouped config and the user's
        // notification settings exist; the push settings row below is added unconditionally.
        if(ConfigSettingStore.setting.pushNotificationSettingsGrouped != null
            && FlipboardManager.instance.user.notificationSettings != null){
            // The string argument is passed straight to the contextual-help preference and is used
            // nowhere else in this file.
            notificationsSection.addPreference(PreferenceWithContextualHelp(context, "537").apply {
                setTitle(StringRes.settings_push_notifications_title)
                fragment = PushNotificationsFragment::class.java.name
                isIconSpaceReserved = false
            })
        }
        notificationsSection.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_push_settings_title)
            fragment = PushSettingsFragment::class.java.name
            isIconSpaceReserved = false
        })

        val consentManager1 = ConsentManager
        val consentManager2 = ConsentManager2

        // The when adds at most one privacy row: CCPA takes priority if both flags are set, and if
        // neither applies no privacy row is added.
        when{
            consentManager1.ccpaApplies -> {
                notificationsSection.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_ccpa_privacy_title)
                    setOnPreferenceClickListener {
                        // If the host is not a FlipboardActivity the click does nothing, but it
                        // still returns true so no other handler runs.
                        val activity = activity
                        if (activity is FlipboardActivity) {
                            consentManager1.tryShowPrivacyManager(activity)
                        }
                        true
                    }
                    isIconSpaceReserved = false
                })
            }
            consentManager2.gdprApplies ->{
                notificationsSection.addPreference(Preference(context).apply {
                    setTitle(StringRes.settings_gdpr_privacy_title)
                    setOnPreferenceClickListener {
                        val activity = activity
                        if (activity is FlipboardActivity) {
                            consentManager2.tryShowPrivacyManager(activity)
                        }
                        true
                    }
                    isIconSpaceReserved = false
                })
            }
        }
    }

    private fun addHelpSection(context: Context, preferenceScreen: PreferenceScreen) {
        val helpSection = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_help_category_title)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(helpSection)

        helpSection.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_help_chat_title)
            setOnPreferenceClickListener {
                activity?.let { HelpshiftManager.openChat(it) }
                true
            }
            isIconSpaceReserved = false
        })

        helpSection.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_about_title)
            // The summary is the localized version label, a space, versionName, a comma and space,
            // then buildNumber, read once when the screen is built.
            val buildInfo = getString(StringRes.settings_version_label) + " " +
                    FlipboardManager.instance.versionName + ", " +
                    FlipboardManager.instance.buildNumber
            summary = buildInfo
            intent = Intent(context, AboutActivity::class.java)
            isIconSpaceReserved = false
        })

        helpSection.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_privacy_policy_title)
            setOnPreferenceClickListener {
                // The row title is reused as the page title, the URL comes from remote config at
                // click time, and "settings" is passed as the source.
                Navigator.openUrl(
                    context,
                    getString(StringRes.settings_privacy_policy_title),
                    ConfigSettingStore.setting.privacyPolicyURLString, "settings"
                )
                true
            }
            isIconSpaceReserved = false
        })

    }

    private fun addDisplaySection(context: Context, preferenceScreen: PreferenceScreen) {
        val displaySection = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_display_category_title)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(displaySection)
        // Display mode is offered only on phones with branch disabled; the listener's null-safe
        // lookup already covers its absence.
        if(!FlipboardManager.instance.isBranchEnabled && !FlipboardManager.instance.isTablet) {
            displaySection.addPreference(Preference(context).apply {
                key = "pref_key_display_mode"
                // These keyed rows are not persistent, so they store nothing. The key exists only
                // so the change listener can find the row and refresh its summary.
                isPersistent = false
                setTitle(StringRes.settings_display_mode_title)
                setSummary(DisplayModeFragment.summaryResId())
                fragment = DisplayModeFragment::class.java.name
                isIconSpaceReserved = false
            })
        }
        displaySection.addPreference(Preference(context).apply {
            key = "pref_key_display_theme"
            isPersistent = false
            setTitle(StringRes.settings_display_theme_title)
            setSummary(ThemeManager.getSavedMode().displayNameResId)
            fragment = DisplayThemeFragment::class.java.name
            isIconSpaceReserved = false
        })
        displaySection.addPreference(
            CheckBoxPreferenceWithContextualHelp(context, "549").apply {
                // Unlike the rows above, this checkbox persists a boolean under "fullscreen" in
                // the "flipboard_settings" store, with false as the default.
                key = "fullscreen"
                setTitle(StringRes.settings_fullscreen_title)
                setDefaultValue(false)
                // A checkbox flips and saves its value in onClick before this listener runs, so
                // returning true does not block the toggle; it only stops further dispatch after
                // the activity switches fullscreen.
                setOnPreferenceClickListener {
                    val activity = activity
                    if (activity is FlipboardActivity) {
                        activity.toggleFullscreen()
                    }
                    true
                }
                isIconSpaceReserved = false
            })
    }

    private fun addSocialSection(context: Context, preferenceScreen: PreferenceScreen) {
        val socialSection = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_social_category_title)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(socialSection)

        socialSection.addPreference(
            Preference(context).apply {
                setTitle(StringRes.settings_muted_authors_title)
                // The count is read when the screen is built and read again in the result
                // callback, whatever resultCode MuteActivity returns.
                summary = getMutedAuthorsSummary()
                setOnPreferenceClickListener {
                    val activity = activity
                    if(activity is FlipboardActivity) {
                        activity.startActivityForResult(Intent(context, MuteActivity::class.java), 1338) { requestCode, resultCode, data ->
                            summary = getMutedAuthorsSummary()
                        }
                    }
                    true

                }
                isIconSpaceReserved = false
            })

        socialSection.addPreference(Preference(context).apply {
            setTitle(StringRes.settings_blocked_users_title)
            intent = Intent(context, ManageBlockedUsersActivity::class.java)
            isIconSpaceReserved = false
        })

        // The host check happens once, at build time. The unchecked cast in the click listener
        // depends on the same activity still hosting the fragment.
        if (activity is FlipboardActivity &&
            LocalTopicPrompt.isLocationAvailable
        ) {
            socialSection.addPreference(Preference(context).apply {
                setTitle(StringRes.settings_local_topic_title)
                setOnPreferenceClickListener {
                    val activity = activity as FlipboardActivity
                    LocalTopicPrompt.startLocationFlow(activity, "settings")
                    // Returning false lets the click continue through normal dispatch; this row
                    // sets no fragment or intent, so nothing further is started.
                    false
                }
                isIconSpaceReserved = false
            })
        }

        socialSection.addPreference(PreferenceWithContextualHelp(context, "394").apply {
            setTitle(StringRes.settings_content_guide_title)
            fragment = EditionPreferenceFragment::class.java.name
            // The summary starts blank and is filled on the main thread once the content guide
            // fetch emits, so it can change after the screen is already visible.
            ContentGuideSettings.fetchContentGuide().observeOnMainThread().doOnNext {
                summary = getContentGuideSummary()
            }
                .subscribe(DefaultObserver())
            isIconSpaceReserved = false

        })
    }

    private fun addDataSection(context: Context, preferenceScreen: PreferenceScreen) {
        val dataSection = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_data_category_title)
            isIconSpaceReserved = false
        }
        preferenceScreen.addPreference(dataSection)

        dataSection.addPreference(Preference(context).apply {
            key = "pref_key_reduce_data_usage"
            isPersistent = false
            setTitle(StringRes.settings_reduce_data_usage_title)
            setSummary(AutoplayPreferenceFragment.getCurrentDisplayNameResId())
            fragment = AutoplayPreferenceFragment::class.java.name
            isIconSpaceReserved = false
        })

        // Like the reduce-data row above, this row has a key only so the listener can refresh its
        // summary when cache_location or cache_size changes.
        dataSection.addPreference(PreferenceWithContextualHelp(context, "550").apply {
            key = "pref_key_content_cache"
            isPersistent = false
            setTitle(StringRes.settings_content_cache_title)
            summary = CacheSettingsFragment.describeCache()
            fragment = CacheSettingsFragment::class.java.name
            isIconSpaceReserved = false
        })
    }

    private fun addDevSection(context: Context, preferenceScreen: PreferenceScreen) {
        // Because of this early return, every row below is added only on internal builds,
        // including the Ads row outside the inner checks.
        if (!FlipboardManager.instance.isInternalBuild) return
        val devSection = PreferenceCategory(context).apply {
            setTitle(StringRes.settings_developer_category_title)
            isIconSpaceReserved = false
        }

        preferenceScreen.addPreference(devSection)

        if (FlipboardManager.instance.isInternalBuild) {
            devSection.addPreference(Preference(context).apply {
                title = "Tools"
                fragment = InternalToolsFragment::class.java.name
                isIconSpaceReserved = false
            })
            devSection.addPreference(Preference(context).apply {
                title = "Edu & Hints"
                fragment = ResetEduPreferences::class.java.name
                isIconSpaceReserved = false
            })
        }
        devSection.addPreference(
            Preference(context).apply {
                title = "Ads"
                fragment = AdSettingsFragment::class.java.name
                isIconSpaceReserved = false
            })


        if (FlipboardManager.instance.isInternalBuild) {
            devSection.addPreference(Preference(context).apply {
                title = "Labs"
                fragment = FlipboardSettingsFragment::class.java.name
                isIconSpaceReserved = false
            })

            devSection.addPreference(Preference(context).apply {
                title = "Experiments"
                fragment = ExperimentOverridesFragment::class.java.name
                isIconSpaceReserved = false
            })

            devSection.addPreference(Preference(context).apply {
                title = "Debug Logs"
                fragment = LogFlagsFragment::class.java.name
                isIconSpaceReserved = false
            })
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The store name must be set before any persistent preference is attached, or the
        // fullscreen checkbox would read and write the default store.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        // The call order fixes the on-screen order of the categories, and the help section is
        // added after data even though it is defined earlier.
        addAccountSection(requireContext(), preferenceScreen)
        addNotificationsSection(requireContext(), preferenceScreen)
        addDisplaySection(requireContext(), preferenceScreen)
        addSocialSection(requireContext(), preferenceScreen)
        addDataSection(requireContext(), preferenceScreen)
        addHelpSection(requireContext(), preferenceScreen)
        addDevSection(requireContext(), preferenceScreen)
        // Only this assignment binds the finished tree to the fragment; the rows built above are
        // not shown until it runs.
        this.preferenceScreen = preferenceScreen


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SharedPreferences keeps listeners by weak reference, so the listener is held in a field
        // to stay alive; it is registered on both global stores because the keys it handles live
        // in them.
        GlobalPrefs.getGlobalSharedPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
        GlobalPrefs.getGlobalUserSharedPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        GlobalPrefs.getGlobalSharedPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        GlobalPrefs.getGlobalUserSharedPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        // Both stores are unregistered before super.onDestroy, matching the two registrations in
        // onCreate, so no summary update reaches a destroyed fragment.
        super.onDestroy()
    }

    /**
     * The count picks the string: 0 gives the "none" text, 1 the singular format, and any other
     * value, such as 5, the plural format filled with 5.
     */
    private fun getMutedAuthorsSummary(): String {
        val mutedAuthorsCount = FlipboardManager.instance.user.userData.state.muteCount
        val summary = when (mutedAuthorsCount) {
            0 -> getString(StringRes.settings_muted_authors_none)
            1 -> getString(StringRes.settings_muted_authors_singular_format, 1)
            else -> getString(StringRes.settings_muted_authors_plural_format, mutedAuthorsCount)
        }
        return summary
    }

    private fun getContentGuideSummary(): String {
        // When there is no current edition, or its display name is null, the summary falls back to
        // the localized "none" text.
        return ContentGuideSettings.getCurrentEdition()?.displayName
            ?: getString(StringRes.settings_content_guide_none)
    }

    /**
     * The login flow starts only from a FlipboardActivity host; any other host makes this a no-op.
     * The request code 1337 differs from the 1338 used for the mute screen.
     */
    private fun launchLogin(signUp: Boolean) {
        val activity = activity as? FlipboardActivity
        if(activity != null) {
            AccountLoginActivity.startForResult(
                activity, "settings",
                null, signUp, false, false, false, false,
                1337
            ){
                result ->
                val context = context
                // context is read again when the result arrives because the fragment may have
                // detached by then; without a context, or without a finished sign-up or login,
                // nothing happens.
                if (context != null && result.signUpOrLoginCompleted) {
                    val launchIntent = LaunchActivity.createIntent(context, "settings")
                    // CLEAR_TASK with NEW_TASK throws away the current task, settings included, so
                    // the app restarts from LaunchActivity with the new account.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(launchIntent)
                }
            }
        }
    }
}
