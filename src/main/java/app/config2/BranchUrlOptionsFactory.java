/*
 * get() delegates to provide(), which returns the error-reporting callback AppProviders exposes,
 * taking a Throwable and a message. A null callback fails the Dagger non-null check.
 */
package app.config2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The error reporter that Branch URL failures are logged through.
 */
public final class BranchUrlOptionsFactory implements Provider<Function2<Throwable, String, Unit>> {
  public static Function2<Throwable, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getErrorReporter());
  }

  @Override
  public Function2<Throwable, String, Unit> get() {
    return provide();
  }
}
