/*
 * Gets the repository from createMentionsRepository on the app.mentions factory object and passes
 * it through Dagger's not-null check, which throws on null.
 */
package mentions;

import app.flap.FlapService;
import app.mentions.MentionsRepository;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The user search behind mentions.
 */
public final class MentionsRepositoryFactory {
  public static MentionsRepository provide(FlapService flapService) {
    return Preconditions.checkNotNullFromProvides(app.mentions.MentionsRepositoryFactory.INSTANCE.createMentionsRepository(flapService));
  }
}
