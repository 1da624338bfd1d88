/*
 * Provides the ErrorLogger from AppProviders through the static method or Provider.get. Each call
 * asks createErrorLogger again and rejects a null result.
 */
package app.config2;

import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The logger of failed flips.
 */
public final class CreateFlipOptionsFactory implements Provider<ErrorLogger> {
  public static ErrorLogger provide() {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createErrorLogger());
  }

  @Override
  public ErrorLogger get() {
    return provide();
  }
}
