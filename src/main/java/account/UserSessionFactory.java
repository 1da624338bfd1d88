/*
 * Turns a user repository into the identity whose ids API requests carry, through
 * UserRepositoryProvider's binding, and rejects a null result with Dagger's provides check.
 */
package account;

import app.user.id.UserIdentity;
import app.user.id.UserRepository;
import app.user.id.UserRepositoryProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The ids that requests are made under.
 */
public final class UserSessionFactory {
  public static UserIdentity provide(UserRepository userRepository) {
    return Preconditions.checkNotNullFromProvides(UserRepositoryProvider.INSTANCE.bindRepository(userRepository));
  }
}
