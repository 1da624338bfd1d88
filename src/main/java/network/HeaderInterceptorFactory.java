/*
 * Builds an OkHttp interceptor that copies each outgoing request, sets five headers on the copy
 * and passes it down the chain. The providers are queried again for every request, so a changed
 * locale or id shows up on the next call.
 */
package network;

import app.config.AppConfigProvider;
import app.config.DisplayRepository;
import app.config.LocaleRepository;
import app.config.UserAgentProvider;
import app.user.id.UserIdentity;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * The interceptor that adds the headers of every API call: the app's user agent, the user's
 * language and the app and device it runs on.
 */
public final class HeaderInterceptorFactory {
  public static Interceptor provide(AppConfigProvider appConfigProvider,
      LocaleRepository localeRepository, DisplayRepository displayRepository,
      UserAgentProvider userAgentProvider, UserIdentity userIdentity) {
    return chain -> {
      // A request can't be changed in place; newBuilder starts a copy that the headers are set on.
      Request.Builder builder = chain.request().newBuilder();
      String userAgent = userAgentProvider.getUserAgent();
      if (userAgent != null) {
        // header replaces any value already set under the same name; when there is no user agent,
        // the request keeps the one it had.
        builder.header("User-Agent", userAgent);
      }
      builder.header("Accept-Language", localeRepository.getLocale());
      builder.header("X-Flipboard-App", appConfigProvider.getVersionString());
      builder.header("X-Flipboard-Device", displayRepository.getDeviceKey());
      builder.header("X-Flipboard-Udid", userIdentity.getUdid());
      return chain.proceed(builder.build());
    };
  }

  private HeaderInterceptorFactory() {
  }
}
