package app.config2;

import android.content.SharedPreferences;
import app.config.ServerConfig;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The API server settings, read from the app settings (base URL override, tracing).
 */
public final class ServerConfigFactory {
  /**
   * Builds the ServerConfig from the settings preferences the graph passes in, via
   * AppProviders.createNetworkConfig, and rejects a null result.
   */
  public static ServerConfig provide(SharedPreferences settingsSharedPrefs) {
    return Preconditions.checkNotNullFromProvides(AppProviders.Companion.createNetworkConfig(settingsSharedPrefs));
  }
}
