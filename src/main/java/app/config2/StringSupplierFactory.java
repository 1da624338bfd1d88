/*
 * Provides a String supplier from AppProviders.Companion and throws NullPointerException on null.
 * View-model id 2 calls it on every construction.
 */
package app.config2;

import kotlin.jvm.functions.Function0;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class StringSupplierFactory implements Provider {
  public static Function0<String> provideStringSupplier() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.getCommunityGuidelinesUrl());
  }

  @Override
  public Function0<String> get() {
    return provideStringSupplier();
  }
}
