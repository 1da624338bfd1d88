/*
 * Builds the API user agent provider through AppModule from the app context and config provider.
 */
package config;

import android.content.Context;
import app.config.AppConfigProvider;
import app.config.AppModule;
import app.config.UserAgentProvider;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The user agent of API requests.
 */
public final class UserAgentProviderFactory {
  public static UserAgentProvider provide(Context appContext, AppConfigProvider appConfigProvider) {
    // checkNotNullFromProvides throws if AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.createUserAgentProvider(appContext, appConfigProvider));
  }
}
