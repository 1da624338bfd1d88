/*
 * Builds the LocaleRepositoryImpl through AppModule from the settings preferences.
 */
package config;

import android.content.SharedPreferences;
import app.config.AppModule;
import app.config.LocaleRepositoryImpl;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The locale settings that requests carry.
 */
public final class LocaleRepositoryImplFactory {
  public static LocaleRepositoryImpl provide(SharedPreferences settingsSharedPrefs) {
    // checkNotNullFromProvides throws if AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.createLocaleRepository(settingsSharedPrefs));
  }
}
