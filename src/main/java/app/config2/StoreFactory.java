/*
 * Provides the AppConfigProvider returned by AppProviders.Companion.createAppInfo() and rejects
 * null. Singleton case 10 calls it, and DoubleCheck caches the result.
 */
package app.config2;

import app.config.AppConfigProvider;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class StoreFactory implements Provider {
  public static AppConfigProvider provideStore() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createAppInfo());
  }

  @Override
  public AppConfigProvider get() {
    return provideStore();
  }
}
