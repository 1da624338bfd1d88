/*
 * Builds one comma-separated list of "id_group" experiment assignments from several sources: pairs
 * saved by the client, the last server map, the flea map (only while the user is logged in),
 * client-test entries that were applied locally, and Remote Config values under keys starting with
 * flab_experiment_. saveServerExperiments stores a new server map as JSON and parses it, and
 * loadExperiments restores both maps from preferences at start. Parsing turns each map into a
 * "key_group" string held in the private fields. Server entries marked client_test are not
 * reported directly: keys 739 and 840 set flags in ExperimentOverrides and are listed only when
 * that succeeds.
 */
package app.experiments

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings
import flipboard.service.GlobalPrefs
import json.JsonSerializer
import json.JsonTypeToken
import app.config2.LocaleOverride
import util.logNonFatal
import util.getBoolean
import util.getMap
import util.getString
import util.getStringPref

object ExperimentsManager {

    /**
     * Comma-joined "key_group" pairs from the last parsed server map, without client-test entries;
     * null when no entry qualifies.
     */
    private var serverExperiments: String? = null
    private var fleaExperiments: String? = null

    /**
     * Replaced with an empty builder on each parseServerExperiments call, so it lists only the
     * client-test entries applied from the latest map.
     */
    private var clientTestExperiments = StringBuilder()

    @JvmStatic
    fun saveClientExperiment(experimentId: String, groupId: String) {
        // A blank id or group raises IllegalArgumentException before anything is read or written.
        require(!(experimentId.isBlank() || groupId.isBlank())) { "Experiment Id:$experimentId or group id:$groupId is null or empty" }
        val prefs = GlobalPrefs.getGlobalSharedPrefs()
        val experiments = prefs.getStringPref("experiments_from_client")
        // Example: stored "10_a,20_b" and a save of ("20", "c") give the map {10=a, 20=c} and then
        // "10_a,20_c"; mutableMapOf keeps insertion order, so a new id goes last. A null or blank
        // stored value yields just "id_group".
        val updatedExperiments = experiments.takeIf { !it.isNullOrBlank() }?.let {
            val splitExperiments = it.split(',')
            val map = mutableMapOf<String, String>()
            splitExperiments.forEach {
                val intermediateSplit = it.split('_')
                map[intermediateSplit[0]] = intermediateSplit[1]
            }

            if (map[experimentId] != groupId) {
                map[experimentId] = groupId
            }
            map.entries.joinToString(separator = ",") { "${it.key}_${it.value}" }
        } ?: "${experimentId}_$groupId"
        FlipboardManager.instance.sharedPreferences.edit {
            putString("experiments_from_client", updatedExperiments)
        }
    }

    @JvmStatic
    fun getExperimentsParam(): String {
        val experimentsFromClient = FlipboardManager.instance.sharedPreferences.getString("experiments_from_client", null)
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Each Remote Config value under a flab_experiment_ key is joined as it stands.
        val remoteConfigExperiments = remoteConfig.getKeysByPrefix("flab_experiment_").map { remoteConfig.getString(it) }
        // Sources are joined in this order, and null or blank ones are dropped so no empty
        // segments appear. Example: client "1_a", server null, flea "2_b", client-test "" and
        // Remote Config ["3_c"] give "1_a,2_b,3_c".
        val allExperiments = listOf(experimentsFromClient, serverExperiments, getFleaExperimentsString(), clientTestExperiments.toString()) + remoteConfigExperiments
        return allExperiments.filter { !it.isNullOrBlank() }.joinToString(",")
    }

    @JvmStatic
    fun getExperimentIds() = getExperimentsParam().split(",")

    /** The experiment groups the user is in now, as ad requests report them. */
    @JvmStatic
    fun activeExperiments(): List<String> = getExperimentsParam().split(",").filter { it.isNotEmpty() }

    /**
     * A logged-out user gets null here, so flea groups drop out of the parameter.
     */
    private fun getFleaExperimentsString() = fleaExperiments?.takeIf { FlipboardManager.instance.user.isLoggedIn }

    /**
     * Returns whether the group counts as applied. Groups 3, 5 and 6 turn on that mode and clear
     * the other two; groups 1 and 2 break out to the reset below, clearing all modes yet returning
     * true so they are still reported; any other group clears all modes and returns false.
     */
    private fun applyCoreActionsGroup(group: String): Boolean {
        when(group) {
            "1", "2" -> { /* no-op */}
            "3" -> {
                ExperimentOverrides.setCoreActionsMode3(true)
                ExperimentOverrides.setCoreActionsMode5(false)
                ExperimentOverrides.setCoreActionsMode6(false)
                return true
            }
            "5" -> {
                ExperimentOverrides.setCoreActionsMode3(false)
                ExperimentOverrides.setCoreActionsMode5(true)
                ExperimentOverrides.setCoreActionsMode6(false)
                return true
            }
            "6" -> {
                ExperimentOverrides.setCoreActionsMode3(false)
                ExperimentOverrides.setCoreActionsMode5(false)
                ExperimentOverrides.setCoreActionsMode6(true)
                return true
            }
            else -> {
                ExperimentOverrides.setCoreActionsMode3(false)
                ExperimentOverrides.setCoreActionsMode5(false)
                ExperimentOverrides.setCoreActionsMode6(false)
                return false
            }
        }
        ExperimentOverrides.setCoreActionsMode3(false)
        ExperimentOverrides.setCoreActionsMode5(false)
        ExperimentOverrides.setCoreActionsMode6(false)
        return true
    }

    /**
     * Both parse functions are Synchronized on this object, so they run one at a time. Unlike the
     * server parse, client-test entries here are skipped outright rather than applied.
     */
    @Synchronized
    private fun parseFleaExperiments(fleaExperiments: Map<String, Any>) {
        val fleaExperimentString = StringBuilder()
        fleaExperiments.keys.forEach { key ->
            val experiment = fleaExperiments.getMap(key)
            val clientTest = experiment.getBoolean("client_test", false)
            if (clientTest) {
                return@forEach
            }

            val group = experiment.getString("group", null)
            if (group.isNullOrBlank()) {
                return@forEach
            }

            if (fleaExperimentString.isNotEmpty()) {
                fleaExperimentString.append(",")
            }

            fleaExperimentString.append(key)
            fleaExperimentString.append("_")
            fleaExperimentString.append(group)
        }
        if (fleaExperimentString.isNotEmpty()) {
            this.fleaExperiments = fleaExperimentString.toString()
        } else {
            this.fleaExperiments = null
        }
    }

    @Synchronized
    private fun parseServerExperiments(experiments: Map<String, Any>) {
        val validExperiments = StringBuilder()
        // Reset before the loop so a group applied from an earlier map is not reported again.
        clientTestExperiments = StringBuilder()

        experiments.keys.forEach { key ->
            val experiment = experiments.getMap(key)
            val clientTest = experiment.getBoolean("client_test", false)
            val group = experiment.getString("group", null)

            // A blank group is skipped before the client_test check, so such an entry neither
            // changes overrides nor gets reported.
            if (group.isNullOrBlank()) {
                return@forEach
            }

            if (clientTest) {
                // Client-test keys other than 739 and 840 give false and are left out of every
                // list.
                val success = when(key) {
                    "739" -> {
                        applySearchMoreGroup(group)
                    }
                    "840" -> {
                        applyCoreActionsGroup(group)
                    }
                    else -> false
                }

                if (success) {
                    if (clientTestExperiments.isNotEmpty()) {
                        clientTestExperiments.append(',')
                    }
                    clientTestExperiments.append(key).append('_').append(group)
                }
            } else {
                if (validExperiments.isNotEmpty()){
                    validExperiments.append(",")
                }

                validExperiments.append(key).append("_").append(group)
            }
        }
        if (validExperiments.isNotEmpty()) {
            this.serverExperiments = validExperiments.toString()
        } else {
            this.serverExperiments = null
        }
    }

    /**
     * Any of these conditions clears both search flags and reports failure without looking at the
     * group. Past it, group 3 enables the main variant, 4 the alt one, 5 both; groups 1 and 2
     * clear both yet return true; any other group clears both and returns false.
     */
    private fun applySearchMoreGroup(group: String): Boolean {
        if (FlipboardManager.instance.isBranchEnabled
                || FlipboardManager.instance.isTablet()
                || !LocaleOverride.isEnglish()
                || FlipboardManager.instance.user.uid.toLong() <= FlipboardSettings.instance.noDynamicHomeMinimumUidV2
        ) {
            ExperimentOverrides.setSearchMoreTopicsEnabled(false)
            ExperimentOverrides.setSearchMoreTopicsAltEnabled(false)
            return false
        }

        when(group) {
            "1", "2" -> { /* no-op */ }
            "3" -> {
                ExperimentOverrides.setSearchMoreTopicsEnabled(true)
                ExperimentOverrides.setSearchMoreTopicsAltEnabled(false)
                return true
            }
            "4" -> {
                ExperimentOverrides.setSearchMoreTopicsEnabled(false)
                ExperimentOverrides.setSearchMoreTopicsAltEnabled(true)
                return true
            }
            "5" -> {
                ExperimentOverrides.setSearchMoreTopicsEnabled(true)
                ExperimentOverrides.setSearchMoreTopicsAltEnabled(true)
                return true
            }
            else -> {
                ExperimentOverrides.setSearchMoreTopicsEnabled(false)
                ExperimentOverrides.setSearchMoreTopicsAltEnabled(false)
                return false
            }
        }
        ExperimentOverrides.setSearchMoreTopicsEnabled(false)
        ExperimentOverrides.setSearchMoreTopicsAltEnabled(false)
        return true
    }

    @JvmStatic
    fun saveServerExperiments(experiments: Map<String, Any>?) {
        experiments?.also {
            FlipboardManager.instance.sharedPreferences.edit {
                putString("experiments_from_server", JsonSerializer.toJson(it))
            }
            parseServerExperiments(it)
        }
    }

    /**
     * These tokens pass the Map<String, Any> type to JsonSerializer.fromJson.
     */
    class ServerExperimentsType : JsonTypeToken<Map<String, Any>>()
    class FleaExperimentsType : JsonTypeToken<Map<String, Any>>()

    /**
     * A missing key leaves that source unparsed. JSON that deserializes to null is logged as
     * non-fatal with the raw string, and the fields keep their values.
     */
    fun loadExperiments(sharedPrefs: SharedPreferences) {
        // experiments
        val experimentsString = sharedPrefs.getString("experiments_from_server", null)
        if (experimentsString != null) {
            JsonSerializer.fromJson(experimentsString, ServerExperimentsType())?.also { experiments ->
                parseServerExperiments(experiments)
            } ?: logNonFatal(RuntimeException("Experiments was null, but json was not"), experimentsString)
        }
        val experimentsFromFleaString = sharedPrefs.getString("experiments_from_flea", null)
        if (experimentsFromFleaString != null) {
            JsonSerializer.fromJson(experimentsFromFleaString, FleaExperimentsType())?.also { experiments ->
                parseFleaExperiments(experiments)
            } ?: logNonFatal(RuntimeException("Experiments from flea was null, but json was not"), experimentsFromFleaString)
        }
    }
}
