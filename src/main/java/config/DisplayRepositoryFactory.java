/*
 * Exposes the DisplayRepositoryImpl instance as the DisplayRepository interface through AppModule.
 */
package config;

import app.config.AppModule;
import app.config.DisplayRepository;
import app.config.DisplayRepositoryImpl;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Binds the display repository to its interface.
 */
public final class DisplayRepositoryFactory {
  public static DisplayRepository provide(DisplayRepositoryImpl displayRepository) {
    // Throws instead of putting a null repository into the graph.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.asDisplayRepository(displayRepository));
  }
}
