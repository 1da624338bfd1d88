/*
 * Builds the user-id repository through UserRepositoryProvider from the app context and the shared
 * preferences that hold the ids.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;
import app.user.id.UserRepository;
import app.user.id.UserRepositoryProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The store of the device and user ids.
 */
public final class UserRepositoryFactory {
  public static UserRepository provide(Context appContext, SharedPreferences userIdsSharedPrefs) {
    // Dagger's check throws a NullPointerException if the provider returns null, so injected users
    // never receive a null repository.
    return Preconditions.checkNotNullFromProvides(UserRepositoryProvider.INSTANCE.createRepository(appContext, userIdsSharedPrefs));
  }
}
