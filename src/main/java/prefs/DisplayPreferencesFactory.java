/*
 * Gets the user-settings SharedPreferences from SharedPreferencesProvider and passes them through
 * Dagger's not-null check, which throws on null.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import app.prefs.SharedPreferencesProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The user's display settings.
 */
public final class DisplayPreferencesFactory {
  public static SharedPreferences provide(Context appContext) {
    return Preconditions.checkNotNullFromProvides(SharedPreferencesProvider.INSTANCE.getUserSettings(appContext));
  }
}
