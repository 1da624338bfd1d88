/*
 * Exposes the LocaleRepositoryImpl instance as the LocaleRepository interface through AppModule.
 */
package config;

import app.config.AppModule;
import app.config.LocaleRepository;
import app.config.LocaleRepositoryImpl;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Binds the locale repository to its interface.
 */
public final class LocaleRepositoryFactory {
  public static LocaleRepository provide(LocaleRepositoryImpl localeRepository) {
    // Throws instead of putting a null repository into the graph.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.asLocaleRepository(localeRepository));
  }
}
