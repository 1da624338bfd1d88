/*
 * Builds a preference screen with one switch per magazine, taken from the fragment arguments and
 * sorted by title. Each switch starts on and is not saved to shared preferences. Turning a switch
 * off records that magazine's remote id, and turning it back on removes the id. In onStop the
 * recorded ids go back to the caller as a fragment result, and when there are any, the repository
 * turns their notifications off. With no magazines, no screen is set and only the empty-message
 * flag is raised.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.ads2.CacheManager
import com.flipboard.data.models.Magazine
import kotlinx.coroutines.launch
import magazine.MagazineRepository
import res.R.string as StringRes

class MagazineSubscriptionFragment : BasePreferenceFragment() {

    /**
     * Remote ids of magazines switched off. Turning a switch off, on and off again adds, removes
     * and adds, which leaves one entry.
     */
    private val subscribedMagazines = mutableListOf<String>()
    private var showEmptyMessage: Boolean = false

    companion object {
        // Collects the ids of magazines whose switch was turned off
        private fun updateSubscription(
            fragment: MagazineSubscriptionFragment,
            magazine: Magazine,
            preference: Preference?,
            newValue: Any?
        ): Boolean {
            // newValue is the switch's proposed state. Returning true lets the switch accept the
            // change.
            if (newValue == false) {
                fragment.subscribedMagazines.add(magazine.remoteId)
            } else {
                fragment.subscribedMagazines.remove(magazine.remoteId)
            }
            return true
        }
    }

    /**
     * Must be assigned before onStop runs with a non-empty list, or access throws.
     */
    lateinit var magazineRepository: MagazineRepository

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)
        // A missing argument or one of another type becomes an empty array.
        val data: Array<Magazine> =
            ((arguments?.get("extra_data_subscribed_magazines") as? Array<Magazine>)
                ?: arrayOf())

        if (data.isEmpty()) {
            showEmptyMessage = true
            return
        }

        // to be able to present the list of magazines sorted
        if (data.size > 1) data.sortWith(MagazineComparator())

        for (magazine in data) {
            val switchPreference = SwitchPreferenceCompat(context)
            switchPreference.setTitle(magazine.title)
            switchPreference.setChecked(true)
            switchPreference.setPersistent(false)
            switchPreference.setOnPreferenceChangeListener { preference, newValue ->
                updateSubscription(
                    this,
                    magazine,
                    preference,
                    newValue
                )
            }
            preferenceScreen.addPreference(switchPreference)
        }

        // Reached only when at least one magazine exists.
        setPreferenceScreen(preferenceScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (showEmptyMessage) view?.let { v -> CacheManager.showMessage(v, getString(StringRes.magazine_subscriptions_empty), 5_000) }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStop() {
        // Set the result
        val result = Bundle().apply {
            // The result is sent even when the list is empty, so the caller always receives a
            // response.
            putStringArray("response_data_subscribed_magazines", subscribedMagazines.toTypedArray())
        }

        this@MagazineSubscriptionFragment.setFragmentResult("response_key_subscribed_magazines", result)

        // The update runs in the activity's lifecycleScope rather than the fragment's, and is
        // skipped when nothing was switched off.
        if (subscribedMagazines.isNotEmpty()) {
            activity?.let { activity ->
                activity.lifecycleScope.launch {
                    magazineRepository.setMagazineNotificationStatus(false, subscribedMagazines)
                }
            }
        }

        super.onStop()
    }
}
