/*
 * Keeps the content guide's editions and current edition in memory, and stores the chosen language
 * and locale in global shared preferences. fetchContentGuide loads the cached content guide file
 * and parses it. When the result is usable, it replaces the editions, picks the current edition
 * and posts the guide on the bus. Errors are logged and still passed downstream. The editions stay
 * empty and the current edition stays null until a fetch succeeds or a setter is called.
 */
package flipboard.service

import android.util.Log
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import java.util.Locale
import app.config2.LocaleOverride
import util.Logger
import app.events.MessageBus
import app.events.ValueHolder
import ui.CoreActionConfig
import io.reactivex.Observable

object ContentGuideSettings {

    private var editions = emptyList<ConfigEdition>()
    private var currentEdition: ConfigEdition? = null

    private val guideSubject = MessageBus<ContentGuideHolder>()

    /** The content guides loaded, each posted once it is parsed (same bus as [getGuideSubject]). */
    val eventBus: MessageBus<ContentGuideHolder>
        get() = guideSubject

    fun getEditions(): List<ConfigEdition> {
        return editions
    }

    fun setEditions(newEditions: List<ConfigEdition>) {
        this.editions = newEditions
    }

    @JvmStatic
    fun fetchContentGuide(): Observable<ValueHolder<ConfigContentGuide?>> {
        return StaticFileCache.getOrCreate(ContentSource.CONTENT_GUIDE)
            .load()
            .map(ContentGuideParser)
            .doOnNext(ContentGuideSuccessHandler)
            .doOnError(ContentGuideErrorHandler)
    }

    @JvmStatic
    fun getLanguage(): String {
        // Returns the stored language, or the default locale's language code when no preference is
        // set.
        return GlobalPrefs.globalSharedPrefs.getString("content_guide_language", null)
            ?: Locale.getDefault().language
    }

    @JvmStatic
    fun getLocale(): String {
        // Same pattern as getLanguage: the stored locale wins, otherwise the effective locale from
        // LocaleOverride.
        return GlobalPrefs.globalSharedPrefs.getString("content_guide_locale", null) ?: LocaleOverride.getEffectiveLocale()
    }

    @JvmStatic
    fun getCurrentEdition(): ConfigEdition? {
        return currentEdition
    }

    @JvmStatic
    fun getGuideSubject(): MessageBus<ContentGuideHolder> {
        return ContentGuideSettings.guideSubject
    }

    @JvmStatic
    fun setLanguage(value: String) {
        val edit = GlobalPrefs.globalSharedPrefs.edit()
        // The "use_system_default" value removes the stored key rather than saving the marker
        // string, so getLanguage falls back to the system language.
        if (value == "use_system_default") {
            edit.remove("content_guide_language")
        } else {
            edit.putString("content_guide_language", value)
        }
        edit.apply()
    }

    @JvmStatic
    fun setLocale(value: String) {
        val edit = GlobalPrefs.globalSharedPrefs.edit()
        if (value == "use_system_default") {
            edit.remove("content_guide_locale")
        } else {
            edit.putString("content_guide_locale", value)
        }
        edit.apply()
    }

    @JvmStatic
    fun setCurrentEdition(configEdition: ConfigEdition?) {
        currentEdition = configEdition
    }

    private object ContentGuideParser : Function1<RefetchableSource, ValueHolder<ConfigContentGuide?>> {
        override fun invoke(source: RefetchableSource): ValueHolder<ConfigContentGuide?> {
            // Only a CachedFileBytes source yields bytes. Any other source, JSON that does not
            // parse, or a guide with no sections or no editions gives a holder whose value is
            // null.
            val value = (source as? CachedFileBytes)?.getFileBytes()?.let { contentGuideBytes ->
                val configContentGuide = CoreActionConfig.fromJsonBytes(contentGuideBytes, ConfigContentGuide::class.java)
                configContentGuide
                    ?.takeIf { !it.sections.isNullOrEmpty() && !it.editions.isNullOrEmpty() }
            }
            return ValueHolder(value)
        }
    }

    private object ContentGuideSuccessHandler : Function1<ValueHolder<ConfigContentGuide?>, Unit> {
        override fun invoke(holder: ValueHolder<ConfigContentGuide?>) {
            val contentGuide = holder.value
            // A null value leaves the previous editions, current edition and bus untouched.
            if (contentGuide != null) {
                setEditions(contentGuide.editions)
                // The first edition flagged currentEdition is chosen, or null if none is flagged,
                // which replaces any earlier choice.
                val firstCurrentEdition = contentGuide.editions.firstOrNull { it.currentEdition }
                setCurrentEdition(firstCurrentEdition)
                // Posting comes after the fields are set, so listeners reading getEditions or
                // getCurrentEdition see the new guide.
                getGuideSubject().post(ContentGuideHolder(contentGuide))
            }
        }
    }

    private object ContentGuideErrorHandler : Function1<Throwable?, Unit> {
        override fun invoke(throwable: Throwable?) {
            val log = StaticFileCache.log
            if (log.isEnabled) {
                val tag = if (log === Logger.main) Logger.tag else "${Logger.tag}: ${log.name}"
                // The throwable type is nullable, so a null one is logged without a stack trace.
                if (throwable == null) {
                    Log.d(tag, "[${ContentSource.CONTENT_GUIDE.filename}] Error parsing file")
                } else {
                    Log.d(tag, "[${ContentSource.CONTENT_GUIDE.filename}] Error parsing file", throwable)
                }
            }
        }
    }

}
