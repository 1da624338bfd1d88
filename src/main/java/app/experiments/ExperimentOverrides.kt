/*
 * Holds the client-side switches for core-actions modes 3, 5 and 6 and for the two
 * search-more-topics variants, which ExperimentsManager sets while parsing server experiments.
 * When the experiment override is enabled, each getter first reads a preference that can pin the
 * answer and falls back to the stored flag only when that preference says "0" or is absent. The
 * core-actions preference is one number shared by all three mode getters, so a nonzero value turns
 * on exactly one mode. The title and icon resource choices both follow mode 5.
 */
package app.experiments

import app.R
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import util.getStringPref

object ExperimentOverrides {
    /**
     * ExperimentsManager.applyCoreActionsGroup writes these three together and leaves at most one
     * of them true; all start false until server experiments are parsed.
     */
    private var coreActionsMode3 = false
    private var coreActionsMode5 = false
    private var coreActionsMode6 = false
    private var searchMoreTopicsEnabled = false
    private var searchMoreTopicsAlt = false

    @JvmStatic
    fun getCoreActionsTitleRes(): Int {
        return if (isCoreActionsMode5()) R.string.core_actions_save_share else R.string.team_following_teams
    }

    /**
     * The icon of the core-action button of a feed's action bar, matching [getCoreActionsTitleRes]:
     * the share icon in mode 5 (save/share), the flip icon otherwise.
     */
    val coreActionsTitleRes: Int
        /**
         * A getter for coreActionsTitleRes would otherwise compile to getCoreActionsTitleRes(),
         * the same JVM signature as the function above, so the JvmName gives Java callers
         * coreActionsIconRes() instead.
         */
        @JvmName("coreActionsIconRes") get() = if (isCoreActionsMode5()) R.drawable.hk_core_share else R.drawable.hk_core_flip

    /** The icon of the share action in item menus: the core-actions share icon. */
    @JvmStatic
    fun shareIconRes(): Int = R.drawable.hk_core_share

    fun isCoreActionsMode3(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled) {
            val pref = GlobalPrefs.getGlobalSharedPrefs().getStringPref("pref_key_experiment_override_core_actions")
            // Example: a preference of "5" makes this return false whatever the flag holds, while
            // isCoreActionsMode5 returns true; a preference that is null or "0" falls through to
            // the stored flag.
            return (pref?.toInt() ?: 0).let {
                if (it != 0) it == 3
                else coreActionsMode3
            }
        } else {
            return coreActionsMode3
        }
    }

    fun setCoreActionsMode3(enabled: Boolean) {
        coreActionsMode3 = enabled
    }

    fun isCoreActionsMode5(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled) {
            val pref = GlobalPrefs.getGlobalSharedPrefs().getStringPref("pref_key_experiment_override_core_actions")
            return (pref?.toInt() ?: 0).let {
                if (it != 0) it == 5
                else coreActionsMode5
            }
        } else {
            return coreActionsMode5
        }
    }

    fun setCoreActionsMode5(enabled: Boolean) {
        coreActionsMode5 = enabled
    }

    fun isCoreActionsMode6(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled) {
            val pref = GlobalPrefs.getGlobalSharedPrefs().getStringPref("pref_key_experiment_override_core_actions")
            return (pref?.toInt() ?: 0).let {
                if (it != 0) it == 6
                else coreActionsMode6
            }
        } else {
            return coreActionsMode6
        }
    }

    fun setCoreActionsMode6(enabled: Boolean) {
        coreActionsMode6 = enabled
    }

    fun isSearchMoreTopicsEnabled(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled) {
            // Example: "3" turns on only this variant, "4" only the alt one, "5" both, and "0"
            // (also the default) falls through to the stored flag; any other value forces false.
            val pref = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_search_more_topics_override", "0")
            when(pref) {
                "3", "5" -> return true
                "0" -> {}
                else -> return false
            }
        }
        // Reached when the override is off or the preference is "0".
        return searchMoreTopicsEnabled
    }

    fun setSearchMoreTopicsEnabled(enabled: Boolean) {
        searchMoreTopicsEnabled = enabled
    }

    fun isSearchMoreTopicsAltEnabled(): Boolean {
        if (FlipboardManager.instance.isExperimentOverrideEnabled) {
            val pref = GlobalPrefs.getGlobalSharedPrefs().getString("pref_key_search_more_topics_override", "0")
            when(pref) {
                "4", "5" -> return true
                "0" -> {}
                else -> return false
            }
        }
        return searchMoreTopicsAlt
    }

    fun setSearchMoreTopicsAltEnabled(enabled: Boolean) {
        searchMoreTopicsAlt = enabled
    }
}
