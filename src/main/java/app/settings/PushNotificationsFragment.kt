/*
 * Builds the push-notification settings screen from grouped settings in the remote config, with
 * one switch per setting in a "content" group and a "social" group. Switch states live in a map
 * loaded from the current user at construction; clicks change it in place and set a dirty flag,
 * and onDestroy writes the map back only if that flag is set. When magazine subscriptions are
 * enabled, the content group also gets a magazine link row. It starts disabled and is filled in
 * once subscribed magazines are loaded after the fragment starts. Results posted under a
 * fragment-result key remove magazines from that list and refresh the row.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.whenStarted
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.CacheManager
import com.flipboard.data.models.Magazine
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import magazine.MagazineRepository
import res.R.string as StringRes
import java.util.Locale
import javax.inject.Inject

class PushNotificationsFragment : BasePreferenceFragment() {
    /**
     * Read once per fragment instance. Switch clicks mutate this same map, and onDestroy saves it.
     */
    private val subscriptionStates = FlipboardManager.instance.user.getPushNotificationSettings()
    private var subscriptionsChanged = false
    /**
     * Filled by the repository fetch and trimmed by subscription results. Its size drives the link
     * row's summary.
     */
    private val subscribedMagazines = mutableListOf<Magazine>()

    init {
        // Runs during construction, but the launched work waits until the fragment is started. By
        // then the injected magazineRepository must be set, or the lateinit read fails.
        fetchMagazineSubscriptions()
    }

    @Inject
    lateinit var magazineRepository: MagazineRepository

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        // If the config has no grouped settings, the screen is shown empty. Each group is looked
        // up by a fixed key, and a null or empty group adds no category.
        ConfigSettingStore.getSetting().pushNotificationSettingsGrouped?.also { pushNotificationSettingsGrouped ->
            addSettingsGroup(
                screen = screen,
                titleRes = StringRes.push_notification_group_content,
                groupedSettings = pushNotificationSettingsGrouped.getSettingsForGroup(
                    "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
                )
            )
            addSettingsGroup(
                screen = screen,
                titleRes = StringRes.push_notification_group_social,
                groupedSettings = pushNotificationSettingsGrouped.getSettingsForGroup(
                    "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
                )
            )
        }

        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()
        listenForSubscriptionResponses()
    }

    override fun onDestroy() {
        // Saving only when a switch was clicked avoids rewriting unchanged settings.
        if (subscriptionsChanged) {
            FlipboardManager.instance.user.setPushNotificationSettings(subscriptionStates)
        }

        super.onDestroy()
    }

    private fun fetchMagazineSubscriptions() {
        if (FlipboardSettingsFragment.flags.isMagazineSubscriptionsEnabled().not()) return
        lifecycleScope.launch {
            // The block suspends until the lifecycle reaches STARTED, so onCreatePreferences has
            // already built the screen that updateMagazineLinkPreference searches.
            this@PushNotificationsFragment.whenStarted {
                val magazineList = magazineRepository.getSubscribedMagazines()
                subscribedMagazines.clear()
                // A null or empty result leaves the list empty, which the link row then shows as a
                // count of 0.
                if (!magazineList.isNullOrEmpty()) subscribedMagazines.addAll(magazineList)
                withContext(Dispatchers.Main) {
                    updateMagazineLinkPreference()
                }
            }
        }
    }

    private fun listenForSubscriptionResponses() {
        // Registered in onCreate, before the fragment is started, so a result posted under this
        // key is delivered to applySubscriptionResponse.
        setFragmentResultListener(
            RESPONSE_KEY_SUBSCRIBED_MAGAZINES
        ) { requestKey, bundle ->
            applySubscriptionResponse(
                requestKey,
                bundle
            )
        }
    }

    private fun applySubscriptionResponse(key: String, data: Bundle?) {
        when (key) {
            RESPONSE_KEY_SUBSCRIBED_MAGAZINES -> {
                val remoteIds = data?.getStringArray(RESPONSE_DATA_SUBSCRIBED_MAGAZINES) ?: emptyArray()
                // Magazines whose remoteId appears in the returned array are dropped. For example,
                // holding A, B and C with a result of [B] leaves A and C, and the summary shows 2.
                // A null bundle or missing array removes nothing but still refreshes the row.
                subscribedMagazines.removeIf { magazine: Magazine -> remoteIds.any { it == magazine.remoteId } }
                updateMagazineLinkPreference()
            }
        }
    }

    private fun addSettingsGroup(
        screen: PreferenceScreen,
        titleRes: Int,
        groupedSettings: List<String>?
    ) {
        if (groupedSettings.isNullOrEmpty()) return
        val category = PreferenceCategory(screen.context).apply {
            setTitle(titleRes)
            isIconSpaceReserved = false
        }.also { screen.addPreference(it) }

        groupedSettings.forEach { setting ->
            val preference = SwitchPreferenceCompat(screen.context).apply {
                setTitle(FlipboardManager.instance.getPushNotificationSettingTitle(setting))
                // A setting missing from the map, or a null map, starts switched off.
                val state = subscriptionStates?.get(setting) ?: false
                isChecked = state

                // The switch toggles before this listener runs, so isChecked is already the new
                // state. With a null map the choice is not stored, but the dirty flag is still
                // set.
                setOnPreferenceClickListener {
                    subscriptionStates?.put(setting, isChecked)
                    subscriptionsChanged = true

                    // The event type is the title lowercased with spaces turned to underscores, so
                    // "Breaking News" becomes "breaking_news".
                    UsageEvent.create(
                        when {
                            isChecked -> UsageEvent.EventAction.subscribe
                            else -> UsageEvent.EventAction.unsubscribe
                        }, UsageEvent.EventCategory.push_message
                    )
                        .set(
                            UsageEvent.CommonEventData.type, title.toString()
                                .lowercase(Locale.ROOT)
                                .replace(" ", "_")
                        )
                        .submit()
                    true
                }

                isIconSpaceReserved = false
            }
            category.addPreference(preference)
        }

        // Only the content group gets the magazine link row.
        if (titleRes != StringRes.push_notification_group_content) return
        val context: Context = screen.context
        addMagazinePageLink(context, category)
    }

    private fun addMagazinePageLink(context: Context, category: PreferenceCategory) {
        if (FlipboardSettingsFragment.flags.isMagazineSubscriptionsEnabled()) {
            val link = Preference(context).apply {
                setTitle(StringRes.magazine_notifications_title)
                setSummary(StringRes.magazine_notifications_summary)
                // Kept disabled, with this key, until updateMagazineLinkPreference finds it after
                // the fetch.
                isEnabled = false
                isIconSpaceReserved = false
                key = "pref_key_magazine_page_link"
            }
            category.addPreference(link)
        }
    }

    private fun updateMagazineLinkPreference() {
        // Returns null when the row was never added (flag off or content group empty), and then
        // nothing changes.
        val pref = preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")
        pref?.apply {
            isEnabled = true
            if (subscribedMagazines.isNotEmpty()) {
                // With magazines present, the row carries MagazineSubscriptionFragment's class
                // name and the magazine array in its extras, for the preference framework's
                // fragment navigation.
                fragment = MagazineSubscriptionFragment::class.java.name
                extras.putSerializable(
                    "extra_data_subscribed_magazines",
                    subscribedMagazines.toTypedArray()
                )
                summary = getString(StringRes.magazine_notifications_count, subscribedMagazines.size)
            } else {
                summary = getString(StringRes.magazine_notifications_count, 0)
                // With no magazines, a click only shows the empty-list message for 3000 instead of
                // opening another screen.
                this.setOnPreferenceClickListener {
                    CacheManager.showMessage(
                        view, getString(
                            StringRes.magazine_notifications_empty_message
                        ), 3000
                    )
                    true
                }
            }
        }
    }

    companion object {
        private const val RESPONSE_KEY_SUBSCRIBED_MAGAZINES = "response_key_subscribed_magazines"
        private const val RESPONSE_DATA_SUBSCRIBED_MAGAZINES = "response_data_subscribed_magazines"
    }
}
