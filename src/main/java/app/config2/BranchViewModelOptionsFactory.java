/*
 * get() delegates to provide(), which returns the preference-saving callback AppProviders exposes,
 * taking two strings. A null callback fails the Dagger non-null check with NullPointerException.
 */
package app.config2;

import dagger.internal.Preconditions;
import javax.inject.Provider;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stores the privacy policy link and text that a deep link carries.
 */
public final class BranchViewModelOptionsFactory implements Provider<Function2<String, String, Unit>> {
  public static Function2<String, String, Unit> provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getPreferenceSaver());
  }

  @Override
  public Function2<String, String, Unit> get() {
    return provide();
  }
}
