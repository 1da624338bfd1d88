/*
 * Builds the comment repository through StoreFactory from the API service, a muted-authors
 * supplier and a function that builds an item's usage event.
 */
package commentary;

import app.commentary.CommentaryRepository;
import app.commentary.StoreFactory;
import app.flap.FlapService;
import dagger.internal.Preconditions;
import flipboard.toolbox.usage.UsageEvent;
import java.util.List;
import javax.inject.Provider;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

/**
 * The comments of items, over the API.
 */
public final class CommentaryRepositoryFactory {
  public static CommentaryRepository provide(FlapService flapService, Function0<List<String>> getMutedAuthorsFunction, Function4<UsageEvent.EventCategory, UsageEvent.EventAction, String, String, UsageEvent> getCommonItemUsageEvent) {
    // checkNotNullFromProvides throws rather than letting a null repository into the graph.
    return Preconditions.checkNotNullFromProvides(StoreFactory.INSTANCE.create(flapService, getMutedAuthorsFunction, getCommonItemUsageEvent));
  }
}
