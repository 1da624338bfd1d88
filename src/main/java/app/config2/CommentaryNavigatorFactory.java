/*
 * get() delegates to provide(), which returns AppProviders' support email sender: a context and
 * four strings. A null function fails the Dagger non-null check, so callers always receive a
 * usable function.
 */
package app.config2;

import android.content.Context;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function5;

/**
 * Shows the email prompt (verify or support) for an item.
 */
public final class CommentaryNavigatorFactory implements Provider<Function5<Context, String, String, String, String, Unit>> {
  public static Function5<Context, String, String, String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getSupportEmailSender());
  }

  @Override
  public Function5<Context, String, String, String, String, Unit> get() {
    return provide();
  }
}
