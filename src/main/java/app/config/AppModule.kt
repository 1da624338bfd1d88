/*
 * Builds the config implementations from an application context, the app config and preference
 * stores. Each repository has a create method and an as method; the as method returns the very
 * instance it is given, typed as the interface, so holders of either type share one object.
 */
package app.config

import android.content.Context
import android.content.SharedPreferences

/**
 * Factory methods for the [app.config] implementations.
 */
object AppModule {

    fun createDisplayRepository(
        appContext: Context,
        appConfigProvider: AppConfigProvider,
        settingsSharedPrefs: SharedPreferences,
        userSettingsSharedPrefs: SharedPreferences,
    ): DisplayRepositoryImpl = DisplayRepositoryImpl(
        appContext = appContext,
        appConfigProvider = appConfigProvider,
        settingsSharedPrefs = settingsSharedPrefs,
        userSettingsSharedPrefs = userSettingsSharedPrefs,
    )

    fun asDisplayRepository(displayRepository: DisplayRepositoryImpl): DisplayRepository = displayRepository

    fun createLocaleRepository(
        settingsSharedPrefs: SharedPreferences,
    ): LocaleRepositoryImpl = LocaleRepositoryImpl(settingsSharedPrefs = settingsSharedPrefs)

    fun asLocaleRepository(localeRepository: LocaleRepositoryImpl): LocaleRepository = localeRepository

    /**
     * The user agent provider comes back already typed as its interface, so it has no separate
     * widening method.
     */
    fun createUserAgentProvider(
        appContext: Context,
        appConfigProvider: AppConfigProvider,
    ): UserAgentProvider = UserAgentProviderImpl(
        context = appContext,
        appConfigProvider = appConfigProvider,
    )
}
