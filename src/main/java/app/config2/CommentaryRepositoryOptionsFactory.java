/*
 * get() delegates to provide(), which returns AppProviders' muted-authors supplier, a function
 * yielding a list of strings. A null supplier fails the non-null check.
 */
package app.config2;

import dagger.internal.Preconditions;
import java.util.List;
import javax.inject.Provider;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the ids of the authors the user muted.
 */
public final class CommentaryRepositoryOptionsFactory implements Provider<Function0<List<String>>> {
  public static Function0<List<String>> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getMutedAuthors());
  }

  @Override
  public Function0<List<String>> get() {
    return provide();
  }
}
