/*
 * Assembles the Retrofit API client and the interceptor that decorates every call.
 * provideApiClient layers three interceptors onto a copy of the shared OkHttp client, then adds
 * the result-wrapping call adapter and every converter factory. The interceptor from
 * provideApiInterceptor rewrites each outgoing URL at request time, reading identity, locale and
 * display values then, so a change to any of them reaches the next call.
 */
package api

import app.config.AppConfigProvider
import app.config.DisplayRepository
import app.config.LocaleRepository
import app.config.ServerConfig
import app.flap.FlapService
import app.network.NetworkResultCallAdapterFactory
import app.user.id.UserIdentity
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Builds the API client of the graph: Retrofit over the shared HTTP client, against the server
 * that [ServerConfig] names at the time of each request, with the request parameters every API
 * call carries.
 */
class ApiModule {

    fun provideApiClient(
        httpClient: OkHttpClient,
        serverConfig: ServerConfig,
        apiInterceptor: Interceptor,
        headerInterceptor: Interceptor,
        converterFactories: Set<Converter.Factory>,
    ): FlapService {
        // newBuilder keeps the shared client's own interceptors; the three added here run after
        // those and in this order, so the base-URL interceptor sees the request first, then the
        // parameter and header ones.
        val client = httpClient.newBuilder()
            .addInterceptor(flipboard.service.followBaseUrl { serverConfig.baseUrl })
            .addInterceptor(apiInterceptor)
            .addInterceptor(headerInterceptor)
            .build()
        val baseUrl = serverConfig.baseUrl.let { if (it.endsWith("/")) it else "$it/" }
        val builder = Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(NetworkResultCallAdapterFactory.create())
        // Converter factories are tried in the order added, so the Set's iteration order decides
        // which one handles a type when several could.
        converterFactories.forEach { builder.addConverterFactory(it) }
        return builder.build().create(FlapService::class.java)
    }

    /**
     * Adds the query parameters of every API call (app version, device, locale, screen, user and
     * device ids) and fills the "{uid}" path segment with the user id; asks the server for a trace
     * when tracing is switched on.
     */
    fun provideApiInterceptor(
        appConfigProvider: AppConfigProvider,
        displayRepository: DisplayRepository,
        localeRepository: LocaleRepository,
        serverConfig: ServerConfig,
        userIdentity: UserIdentity,
    ): Interceptor = Interceptor { chain ->
        val original = chain.request().url
        val urlBuilder = original.newBuilder()
        // pathSegments are decoded, so a literal {uid} segment from the service path matches here:
        // with ?userid=42 the path /users/{uid}/feed becomes /users/42/feed; without it the
        // identity's uid is used.
        val uidIndex = original.pathSegments.indexOf("{uid}")
        if (uidIndex >= 0) {
            urlBuilder.setPathSegment(uidIndex, original.queryParameter("userid") ?: userIdentity.uid)
        }
        // userid, locale and lang are added only when the call did not set them, so a call can aim
        // at another user or language; the other parameters are always appended.
        if (original.queryParameter("userid") == null) {
            urlBuilder.addQueryParameter("userid", userIdentity.uid)
        }
        urlBuilder.addQueryParameter("udid", userIdentity.udid)
        urlBuilder.addQueryParameter("tuuid", userIdentity.tuuid)
        urlBuilder.addQueryParameter("ver", appConfigProvider.appVersionName)
        urlBuilder.addQueryParameter("device", displayRepository.deviceKey)
        if (original.queryParameter("locale") == null) {
            urlBuilder.addQueryParameter("locale", localeRepository.locale)
        }
        if (original.queryParameter("lang") == null) {
            urlBuilder.addQueryParameter("lang", localeRepository.language3)
        }
        urlBuilder.addQueryParameter("locale_cg", localeRepository.contentGuideLocale)
        urlBuilder.addQueryParameter("screensize", displayRepository.screenDiagonal)
        val requestBuilder = chain.request().newBuilder().url(urlBuilder.build())
        if (serverConfig.isServerTracingEnabled) {
            // The trace id joins the device id and the current time in milliseconds, as
            // "<udid>-<millis>", so each traced call gets its own id.
            requestBuilder.header("jaeger-debug-id", "${userIdentity.udid}-${System.currentTimeMillis()}")
        }
        chain.proceed(requestBuilder.build())
    }
}
