/*
 * Calls the module's create with flapService and passes the result through Dagger's not-null
 * check, which throws when create returns null.
 */
package magazine;

import app.flap.FlapService;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The magazine notification settings, over the API.
 */
public final class MagazineRepositoryCreator {
  public static MagazineRepository create(MagazineRepositoryFactory module, FlapService flapService) {
    return Preconditions.checkNotNullFromProvides(module.create(flapService));
  }
}
