/*
 * A static bridge that lets the dependency graph obtain the API client from ApiModule, passing
 * through the HTTP client, server config, both interceptors and the converter factories.
 */
package api;

import app.config.ServerConfig;
import app.flap.FlapService;

import dagger.internal.Preconditions;

import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;

/**
 * The API client, built by {@link ApiModule} each time it is asked for.
 */
public final class ApiClientFactory {
  public static FlapService provide(ApiModule module, OkHttpClient httpClient,
      ServerConfig serverConfig, Interceptor apiInterceptor, Interceptor headerInterceptor,
      Set<Converter.Factory> converterFactories) {
    // Dagger's provides check turns a null client into a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(module.provideApiClient(httpClient, serverConfig, apiInterceptor, headerInterceptor, converterFactories));
  }

  /**
   * Not instantiable; the class holds a single static method.
   */
  private ApiClientFactory() {
  }
}
