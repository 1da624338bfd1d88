/*
 * Builds the OkHttp client from the two interceptor lists, with 30-second connect and read
 * timeouts.
 */
package network;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * The app's one HTTP client, with the app's interceptors and the network interceptors.
 */
public final class HttpClientFactory {
  public static OkHttpClient provide(List<Interceptor> networkInterceptors,
      List<Interceptor> interceptors) {
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS);
    builder.interceptors().addAll(interceptors);
    // Network interceptors run once per network request, including redirects, and never for
    // responses served from the cache.
    builder.networkInterceptors().addAll(networkInterceptors);
    return builder.build();
  }

  private HttpClientFactory() {
  }
}
