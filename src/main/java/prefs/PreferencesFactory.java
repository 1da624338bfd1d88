/*
 * Gets the app settings SharedPreferences from SharedPreferencesProvider and passes them through
 * Dagger's not-null check, which throws on null.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import app.prefs.SharedPreferencesProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The app settings.
 */
public final class PreferencesFactory {
  public static SharedPreferences provide(Context appContext) {
    return Preconditions.checkNotNullFromProvides(SharedPreferencesProvider.INSTANCE.getFlipboardSettings(appContext));
  }
}
