/*
 * Answers questions about the device's connection through the system ConnectivityManager, and
 * reads the user's data choices from the flipboard_settings preferences. Most checks build on
 * isConnected and isWifi, which read the active network at each call, so no answer is cached. The
 * Wi-Fi restriction combines the stored autoplay choice with isWifi. networkEvents turns
 * default-network callbacks into an Rx stream, with one callback per subscriber that is dropped on
 * dispose. The shared OkHttp client is built on first use.
 */
package flipboard.io

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import flipboard.service.FlipboardManager
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Network state and the user's network-related choices.
 */
class NetworkManager(
    private val appContext: Context,
    /** The app's own interceptors, added to every call of [httpClient]. */
    private val interceptors: List<okhttp3.Interceptor> = emptyList(),
) {

    /**
     * Private to the app; holds the autoplay choice and the image loading choice.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * When videos may start playing by themselves: "enabled", "ondemand_video_only", "ondemand" or
     * "disabled". Stored across runs; "enabled" until the user picks another.
     */
    var autoplaySetting: String
        get() = prefs.getString(KEY_AUTOPLAY, AUTOPLAY_DEFAULT) ?: AUTOPLAY_DEFAULT
        set(value) {
            // apply() updates the in-memory value at once and writes to disk in the background.
            prefs.edit().putString(KEY_AUTOPLAY, value).apply()
        }

    /**
     * Null when the system service is missing; every check then falls back to not connected, not
     * Wi-Fi, "none" or metered.
     */
    private val connectivityManager: ConnectivityManager? =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** Whether the device has a network connection that is up. */
    /**
     * The changes of the device's network from now on: [NetworkAvailable] when a network comes
     * up, [NetworkLost] when the last one goes. Nothing is sent while the state stays the same.
     */
    fun networkEvents(): io.reactivex.Observable<Any> {
        // Without a ConnectivityManager the stream never emits and never completes.
        val manager = connectivityManager ?: return io.reactivex.Observable.never()
        // Each subscriber registers its own callback, so two subscribers mean two registrations.
        return io.reactivex.Observable.create<Any> { emitter ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // Sent each time a network becomes the default.
                    emitter.onNext(NetworkAvailable)
                }

                override fun onLost(network: android.net.Network) {
                    // Losing one network while another is still active, as when Wi-Fi drops to
                    // mobile data, sends nothing.
                    if (!isConnected()) emitter.onNext(NetworkLost)
                }
            }
            manager.registerDefaultNetworkCallback(callback)
            // Disposing the subscription unregisters the callback, so the callback doesn't outlive
            // its subscriber.
            emitter.setCancellable { manager.unregisterNetworkCallback(callback) }
        }
    }

    /** The network changes: [NetworkAvailable] when the device gets a network, [NetworkLost] when it loses it. */
    fun observeNetworkState(): io.reactivex.Observable<Any> = networkEvents()

    fun isConnected(): Boolean {
        // Reads the deprecated activeNetworkInfo; no manager or no active network gives false.
        @Suppress("DEPRECATION")
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    /** Whether the server can be reached, that is whether a network connection is up. */
    val isReachable: Boolean
        get() = isConnected()

    /** Whether the active connection is Wi-Fi (or ethernet), so not billed by the byte. */
    fun isWifi(): Boolean {
        @Suppress("DEPRECATION")
        val info = connectivityManager?.activeNetworkInfo ?: return false
        // Any other connection type, or a connection that isn't up, gives false.
        @Suppress("DEPRECATION")
        return info.isConnected && (info.type == ConnectivityManager.TYPE_WIFI || info.type == ConnectivityManager.TYPE_ETHERNET)
    }

    /**
     * True when the user chose not to use mobile data ("disabled") and the device is not on
     * Wi-Fi, so optional downloads must wait.
     */
    fun isRestrictedToWifi(): Boolean = autoplaySetting == "disabled" && !isWifi()

    /**
     * Whether the network is restricted: the user chose to keep to Wi-Fi and the device is not
     * on it, so background refetches should happen less often.
     */
    fun isRestricted(): Boolean = isRestrictedToWifi()

    /**
     * Whether images load only when tapped: the user chose so for mobile data ("pref_key_load_images"
     * = "on_demand"), and the device is not on Wi-Fi.
     */
    fun shouldLoadImagesOnDemand(): Boolean =
        prefs.getString(KEY_LOAD_IMAGES, LOAD_IMAGES_ALWAYS) == LOAD_IMAGES_ON_DEMAND && !isWifi()

    /**
     * Whether the app's user is signed in, so failed loads can be told apart from the limits of
     * a signed-out user.
     */
    val isLoggedIn: Boolean
        get() = FlipboardManager.instance.user.isLoggedIn

    /**
     * The app's shared HTTP client, with a disk cache under the app's cache directory; clients
     * for particular servers are made from it with newBuilder() so they share its connections.
     */
    val httpClient: OkHttpClient by lazy {
        // The log interceptor is added first, so it sees each request before the app's
        // interceptors change it, and each response after they have handled it.
        OkHttpClient.Builder()
            .cache(Cache(File(appContext.cacheDir, "http"), HTTP_CACHE_SIZE))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(RequestLogRepository.interceptor)
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
    }

    /**
     * The id of this run of the app, sent with each Flap request ("jobid") so the server can
     * group the requests of one session.
     */
    val jobId: String = UUID.randomUUID().toString()

    /** Whether network use is paused: the device is offline or data saving keeps it to Wi-Fi. */
    fun isPaused(): Boolean = !isConnected() || isRestrictedToWifi()

    /**
     * Whether mobile data is used only on the user's demand: the user chose to keep to Wi-Fi and
     * the device is not on it, so nothing is fetched without being asked (no auto refreshes).
     */
    fun isMobileDataOnDemand(): Boolean = isRestrictedToWifi()

    /** Whether a request can go out now: the device is connected and network use isn't paused. */
    fun hasUsableConnection(): Boolean = isConnected() && !isPaused()

    /** The kind of the active connection: "wifi", "ethernet", "cellular", "vpn", "other" or "none". */
    fun networkType(): String {
        val manager = connectivityManager ?: return "none"
        // With no active network the capabilities are null, which gives "none".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        // The first matching transport wins, so a network with both Wi-Fi and VPN transports
        // reports "wifi".
        return when {
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

    /** The kind of the active connection, as ad requests report it (see [networkType]). */
    val connectionType: String
        get() = networkType()

    /** Whether the active connection is billed by the byte (true when offline). */
    fun isMetered(): Boolean = connectivityManager?.isActiveNetworkMetered ?: true

    /** The user's data-use setting for video autoplay ("enabled", "disabled"...). */
    fun reduceDataUseSetting(): String = autoplaySetting

    /** Whether a network that can reach the internet is available. */
    fun isAvailable(): Boolean {
        val manager = connectivityManager ?: return false
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        // INTERNET means the network is meant to reach the internet, not that access was checked
        // to work.
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        /**
         * 20 × 1024 × 1024 = 20,971,520 bytes of disk cache.
         */
        private const val HTTP_CACHE_SIZE = 20L * 1024 * 1024
        private const val PREFS_NAME = "flipboard_settings"
        /**
         * The autoplay choice is stored under this key, and isRestrictedToWifi treats its
         * "disabled" value as keeping to Wi-Fi.
         */
        private const val KEY_AUTOPLAY = "mobile_data"
        private const val KEY_LOAD_IMAGES = "pref_key_load_images"
        private const val LOAD_IMAGES_ALWAYS = "always"
        /**
         * shouldLoadImagesOnDemand tests for this value, and a missing key reads as "always".
         */
        private const val LOAD_IMAGES_ON_DEMAND = "on_demand"
        private const val AUTOPLAY_DEFAULT = "enabled"
    }
}
