/*
 * Supplies a String-to-Boolean function taken from AppProviders.Companion.
 * checkNotNullFromProvides throws NullPointerException if that value is null. View-model id 2
 * calls provideBooleanMap directly.
 */
package app.config2;

import kotlin.jvm.functions.Function1;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class BooleanMapFactory implements Provider {
  public static Function1<String, Boolean> provideBooleanMap() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getLoggedInServiceCheck());
  }

  @Override
  public Function1<String, Boolean> get() {
    return provideBooleanMap();
  }
}
