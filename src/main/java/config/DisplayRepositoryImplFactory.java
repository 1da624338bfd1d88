/*
 * Builds the DisplayRepositoryImpl through AppModule from the app context, the config provider and
 * the two shared preference stores.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;
import app.config.AppConfigProvider;
import app.config.AppModule;
import app.config.DisplayRepositoryImpl;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The screen facts that requests carry.
 */
public final class DisplayRepositoryImplFactory {
  public static DisplayRepositoryImpl provide(Context appContext, AppConfigProvider appConfigProvider, SharedPreferences settingsSharedPrefs, SharedPreferences userSettingsSharedPrefs) {
    // The two SharedPreferences arguments are separate stores and are passed in this order,
    // settings first.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.createDisplayRepository(appContext, appConfigProvider, settingsSharedPrefs, userSettingsSharedPrefs));
  }
}
