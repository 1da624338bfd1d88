/*
 * get() delegates to provide(), which returns AppProviders' social activity handler, a callback
 * taking two strings. A null handler fails the Dagger non-null check with NullPointerException.
 */
package app.config2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Tells the feed that an item of a section changed.
 */
public final class CommentaryActionsFactory implements Provider<Function2<String, String, Unit>> {
  public static Function2<String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getSocialActivityHandler());
  }

  @Override
  public Function2<String, String, Unit> get() {
    return provide();
  }
}
