/*
 * get() delegates to provide(), which returns the string supplier AppProviders exposes as
 * getAccountId. A null supplier fails the Dagger non-null check.
 */
package app.config2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.jvm.functions.Function0;

/**
 * Supplies the signed-in user's avatar URL.
 */
public final class ComposerDependencyFactory implements Provider<Function0<String>> {
  public static Function0<String> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getAccountId());
  }

  @Override
  public Function0<String> get() {
    return provide();
  }
}
