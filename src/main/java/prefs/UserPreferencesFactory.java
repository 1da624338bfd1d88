/*
 * Gets the SharedPreferences holding the uids from SharedPreferencesProvider and passes them
 * through Dagger's not-null check, which throws on null.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import app.prefs.SharedPreferencesProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The store of the device and user ids.
 */
public final class UserPreferencesFactory {
  public static SharedPreferences provide(Context appContext) {
    return Preconditions.checkNotNullFromProvides(SharedPreferencesProvider.INSTANCE.getUidPrefs(appContext));
  }
}
