/*
 * A static bridge that obtains the per-call parameter interceptor from ApiModule, handing it the
 * config, display, locale, server and identity sources it reads on each request.
 */
package api;

import app.config.AppConfigProvider;
import app.config.DisplayRepository;
import app.config.LocaleRepository;
import app.config.ServerConfig;
import app.user.id.UserIdentity;

import dagger.internal.Preconditions;

import okhttp3.Interceptor;

/**
 * The interceptor that adds the parameters of every API call, from {@link ApiModule}.
 */
public final class ApiInterceptorFactory {
  public static Interceptor provide(ApiModule module, AppConfigProvider appConfigProvider,
      DisplayRepository displayRepository, LocaleRepository localeRepository,
      ServerConfig serverConfig, UserIdentity userIdentity) {
    // A null interceptor from the module is turned into a NullPointerException by Dagger's check.
    return Preconditions.checkNotNullFromProvides(module.provideApiInterceptor(appConfigProvider, displayRepository, localeRepository, serverConfig, userIdentity));
  }

  /**
   * Not instantiable; the static provider is the whole class.
   */
  private ApiInterceptorFactory() {
  }
}
