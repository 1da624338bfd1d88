/*
 * Loads the remote config.json into a ConfigSetting, caches it for the process and posts each new
 * value on a MessageBus. While nothing is cached, getSetting takes the lock, subscribes to changes
 * of the file so later versions are reparsed and recached, then parses the current file; on
 * failure it returns a default ConfigSetting and reports the error. parseSetting merges the client
 * platform's "idioms" entry into the top-level fields and saves the result beside the source as a
 * "_processed" file, tied to the source's modification tag so unchanged files skip the merge. The
 * object at the end exposes the same calls under one name.
 */
@file:JvmName("ConfigSettingProviderFunctions")

package flipboard.service

import app.ads2.ErrorReporter
import app.events.MessageBus
import flipboard.model.ConfigSetting
import java.io.File
import app.events.DefaultObserver
import com.google.gson.reflect.TypeToken
import ui.CoreActionConfig
import util.MapUtils
import util.prepareObservable
import io.reactivex.Observable

/**
 * Guards the check-and-load in getSetting so concurrent first callers do not both parse the file.
 */
private val lock = Any()
private val settingsSubject = MessageBus<ConfigSetting>()
/**
 * Stays null until a parse succeeds; getSetting loads again on every call while it is null.
 */
private var cachedSetting: ConfigSetting? = null

fun getSettingsSubject(): MessageBus<ConfigSetting> {
    return settingsSubject
}

fun getSetting(): ConfigSetting {
    synchronized(lock) {
        var setting = cachedSetting
        if (setting == null) {
            val configFile = AppManager.getInstance().getRemoteFile("config.json")
            // Each later change to config.json is reparsed and, if valid, replaces the cache and
            // is posted to subscribers.
            configFile.observeChanges().doOnNext({ file ->
                val loadedSetting = parseSetting(file)
                if (loadedSetting != null) {
                    cacheSetting(loadedSetting)
                }
            }).subscribe()
            setting = parseSetting(configFile)
            if (setting != null) {
                cacheSetting(setting)
            }
            else {
                // The default is returned but not cached, so the next call tries the whole load
                // again.
                setting = ConfigSetting()
                ErrorReporter.report(IllegalStateException("Didn't have a valid config.json at launch"))
            }
        }
        return setting
    }
}

private fun parseSetting(configFile: ConfigFile): ConfigSetting? {
    val processedFile = File(configFile.getFile().absolutePath + "_processed")
    // The second element of the modification info is the tag compared with the one stored when the
    // processed copy was last written.
    val lastModifiedTag = configFile.getModificationInfo().second
    val prefs = AppManager.getInstance().sharedPreferences2
    // Reuse the processed copy while the source file is unchanged since it was written.
    if (lastModifiedTag == prefs.getString("pref_key_config_json_last_modified_timestamp", null) && processedFile.exists()) {
        val cachedSetting = CoreActionConfig.parseFile(processedFile, ConfigSetting::class.java)
        if (cachedSetting != null) {
            return cachedSetting
        }
    }
    val str = configFile.readBytes()
    // A null parse result or any exception makes the load return null.
    val fieldMap: MutableMap<String, Any> = try {
        CoreActionConfig.parseBytesOfType(str, object : TypeToken<Map<String, Any>?>() {
        }.type) as MutableMap<String, Any>? ?: return null
    }
    catch (e: Exception) {
        return null
    }
    val platform = AppManager.getInstance().getClientPlatform()
    // For example, with platform P and idioms {P: {a: 1}}, key a becomes 1 at top level, replacing
    // any existing a, and idioms is removed; with no entry for P, idioms stays in the map.
    if (fieldMap.containsKey("idioms")) {
        val idioms = MapUtils.getMap(fieldMap, "idioms")
        if (idioms.containsKey(platform)) {
            val platformSpecific = MapUtils.getMap(idioms, platform)
            fieldMap.putAll(platformSpecific)
            fieldMap.remove("idioms")
        }
    }
    // Round-trips the merged map through JSON so its fields bind to ConfigSetting.
    val parsedSetting = CoreActionConfig.parseString(CoreActionConfig.toJson(fieldMap), ConfigSetting::class.java)
    if (parsedSetting != null) {
        // The tag is stored only after writeToFile returns, so a failed write leaves the old tag
        // and the processed copy is not reused.
        Observable.just(processedFile).prepareObservable().doOnNext {
            CoreActionConfig.writeToFile(parsedSetting, processedFile)
            AppManager.getInstance().sharedPreferences2.edit().putString("pref_key_config_json_last_modified_timestamp", configFile.getModificationInfo().second).apply()
        }.doOnError {
            it.printStackTrace()
        }.subscribe(DefaultObserver())
    }
    return parsedSetting
}

/**
 * Every non-null value is posted, the first load included, so subscribers see each replacement.
 */
private fun cacheSetting(value: ConfigSetting?) {
    cachedSetting = value
    if (value != null) {
        settingsSubject.post(value)
    }
}

/**
 * The remote configuration as one object, for callers that read it as
 * `ConfigSettingProvider.setting` / `ConfigSettingProvider.getConfig()`; the same values as the
 * top-level functions of this file.
 */
object ConfigSettingProvider {
    /** The current configuration settings. */
    val setting: ConfigSetting
        /**
         * Renamed for JVM callers so this getter does not clash with the getSetting function
         * below.
         */
        @JvmName("currentSetting") get() = flipboard.service.getSetting()

    @JvmStatic
    fun getSetting(): ConfigSetting = flipboard.service.getSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = flipboard.service.getSetting()

    @JvmStatic
    fun getSettingsSubject(): MessageBus<ConfigSetting> = flipboard.service.getSettingsSubject()
}
