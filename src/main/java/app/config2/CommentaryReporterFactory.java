/*
 * Each provide() call returns a new lambda that builds a FeedSectionLink from its three arguments
 * and hands it to the current user's muteAuthor.
 */
package app.config2;

import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;

import javax.inject.Provider;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Mutes the author of a comment: the author (by service and user id, with the author's section)
 * joins the user's muted authors, so their comments are hidden from then on.
 */
public final class CommentaryReporterFactory implements Provider<Function3<String, String, String, Unit>> {
  public static Function3<String, String, String, Unit> provide() {
    // Argument order matters: service id first, then the author's user id, then the author's
    // section remote id.
    return (serviceId, authorId, authorSection) -> {
      FeedSectionLink author = new FeedSectionLink();
      author.service = serviceId;
      author.userID = authorId;
      author.remoteid = authorSection;
      // Reads the manager's user at call time, not when the lambda is created.
      FlipboardManager.Companion.getInstance().getUser().muteAuthor(author);
      return Unit.INSTANCE;
    };
  }

  @Override
  public Function3<String, String, String, Unit> get() {
    return provide();
  }
}
