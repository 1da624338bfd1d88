/*
 * Keeps all of its state in one private preferences file: the last stored coordinates, whether the
 * location permission was granted or later revoked, and whether the prompt was shown. The prompt
 * and the settings flow both lead to followLocalTopic. That starts the single process-wide
 * location listener, waits for a stored location, either one already saved or the next one that
 * storeLocation pushes through the locationStored subject, asks the server for nearby topics and
 * follows one. The activity has to forward its results to onActivityResult so that a permission
 * granted in the system settings screen is picked up.
 */
package app.ads2

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import resources.R
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import util.logNonFatal

/**
 * Keeps the device's coarse location up to date while the app is in use, for the prompt that
 * offers a local news topic. Updates run only with the location permission granted.
 */
object LocalTopicPrompt {
    /**
     * Every key below lives in this one private preferences file.
     */
    private const val PREFS = "local_topic_prompt"
    private const val KEY_PERMISSION_GRANTED = "permission_granted"
    private const val KEY_PERMISSION_REVOKED = "permission_revoked"
    private const val KEY_LATITUDE = "latitude"
    private const val KEY_LONGITUDE = "longitude"
    /**
     * The listener gets updates at most every 15 minutes (900,000 ms) and only after a move of at
     * least 1 km.
     */
    private const val MIN_UPDATE_INTERVAL_MS = 15 * 60 * 1000L
    private const val MIN_UPDATE_DISTANCE_M = 1000f

    /**
     * Non-null exactly while updates are registered; this object keeps it for the whole process.
     */
    private var listener: LocationListener? = null

    /** Each location as it is stored, for a flow waiting for the first one. */
    private val locationStored = PublishSubject.create<Pair<Double, Double>>()

    /**
     * Either the coarse or the fine location permission is enough.
     */
    private fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Notes whether the user took the location permission back in the system settings since the
     * last check (it was granted then, not now), and clears that note once it is granted again.
     */
    fun resetRevokedPermission(context: Context) {
        // Runs only when called: a revoke is noticed only if an earlier call saw the permission
        // granted.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val granted = hasPermission(context)
        val wasGranted = prefs.getBoolean(KEY_PERMISSION_GRANTED, false)
        prefs.edit()
            .putBoolean(KEY_PERMISSION_GRANTED, granted)
            .putBoolean(KEY_PERMISSION_REVOKED, if (granted) false else wasGranted || prefs.getBoolean(KEY_PERMISSION_REVOKED, false))
            .apply()
    }

    /**
     * Whether the device can tell where it is: it has a network location provider. Local news
     * can be offered only then.
     */
    val isLocationAvailable: Boolean
        get() {
            val context = FlipboardManager.instance.appContext
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
            // allProviders also lists disabled providers, so a turned-off network provider still
            // counts here, while startLocationUpdates needs it enabled.
            return LocationManager.NETWORK_PROVIDER in locationManager.allProviders
        }

    /**
     * Sets local news up from [navFrom] (the settings): with the location permission, the local
     * topic is followed at once (see [followLocalTopic]); without it the permission is asked for
     * (or, when the user took it back before, the app's system settings open, see
     * [onActivityResult]).
     */
    fun startLocationFlow(activity: FlipboardActivity, navFrom: String) {
        // The tap is logged before any branch, whatever happens next.
        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "local_topic_prompt")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        when {
            // Already granted means the topic is followed at once, with no system dialog.
            hasPermission(activity) -> followLocalTopic(activity, navFrom)
            isPermissionRevoked(activity) -> {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                // The result comes back only through onActivityResult, with this request code.
                activity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS)
            }
            else -> activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe { granted ->
                    resetRevokedPermission(activity)
                    // resetRevokedPermission runs for either answer; a refusal simply leaves the
                    // topic unfollowed.
                    if (granted) {
                        followLocalTopic(activity, navFrom)
                    }
                }
        }
    }

    /** Whether the permission was granted once and later taken back. */
    fun isPermissionRevoked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PERMISSION_REVOKED, false)

    /** Starts listening for location changes; does nothing without the permission or when already listening. */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(context: Context) {
        // Nothing happens when a listener is already registered or neither permission is held.
        if (listener != null || !hasPermission(context)) return
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        // With the network provider disabled, the listener stays null, so a later call can try
        // again.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return
        // The listener outlives screens, so it captures the application context rather than an
        // activity.
        val appContext = context.applicationContext
        val newListener = object : LocationListener {
            override fun onLocationChanged(location: Location) = storeLocation(appContext, location)
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // The last known fix is stored first, so a waiting flow can get a location before the
        // first update comes in.
        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)?.let { storeLocation(appContext, it) }
        // Updates arrive on the main looper.
        locationManager.requestLocationUpdates(
            LocationManager.NETWORK_PROVIDER, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, newListener, Looper.getMainLooper()
        )
        // The listener is recorded only after registration succeeds.
        listener = newListener
    }

    /** Stops the updates started by [startLocationUpdates]. */
    fun stopLocationUpdates(context: Context) {
        // Nothing is registered when the listener is null.
        val current = listener ?: return
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(current)
        // The listener is cleared even when the location service can't be fetched.
        listener = null
    }

    /** The last location seen, as (latitude, longitude); null when none was recorded. */
    fun lastLocation(context: Context): Pair<Double, Double>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The latitude key stands for both coordinates, because storeLocation always writes them
        // together.
        if (!prefs.contains(KEY_LATITUDE)) return null
        // Preferences have no double type, so the coordinates are stored as raw long bits and read
        // back exactly.
        return java.lang.Double.longBitsToDouble(prefs.getLong(KEY_LATITUDE, 0)) to
            java.lang.Double.longBitsToDouble(prefs.getLong(KEY_LONGITUDE, 0))
    }

    /**
     * Saves the fix, then announces it to anyone waiting in followLocalTopic.
     */
    private fun storeLocation(context: Context, location: Location) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LATITUDE, java.lang.Double.doubleToRawLongBits(location.latitude))
            .putLong(KEY_LONGITUDE, java.lang.Double.doubleToRawLongBits(location.longitude))
            .apply()
        // apply updates the in-memory preferences at once, so a subscriber that reads lastLocation
        // here already sees the new value.
        locationStored.onNext(location.latitude to location.longitude)
    }

    /**
     * This object's code sets this flag and never clears it, so the prompt appears at most once
     * while the preferences last.
     */
    private const val KEY_PROMPT_SHOWN = "prompt_shown"

    /** The request code of the system settings screen the prompt opens when the permission was taken back. */
    const val REQUEST_CODE_LOCATION_SETTINGS = 0x7201

    /**
     * Offers local news once: when the prompt was never shown and the app can't read the location,
     * shows it on [activity] and returns true. Accepting asks for the location permission (or,
     * when the user took it back before, opens the app's system settings), and the local topic is
     * followed once it is granted (see [followLocalTopic]). [navFrom] names the moment the prompt
     * came up.
     */
    fun shouldShowLocalTopicDialog(activity: FlipboardActivity, navFrom: String): Boolean {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Availability of a location provider is not checked here.
        if (prefs.getBoolean(KEY_PROMPT_SHOWN, false) || hasPermission(activity)) {
            return false
        }
        // The flag is saved before the dialog shows, so a dismissed dialog still counts as shown.
        prefs.edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "local_topic_prompt")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        ActionDialogBuilder.Factory.create(
            activity,
            activity.getString(R.string.local_topic_prompt_title),
            activity.getString(R.string.local_topic_prompt_message)
        ).setPrimaryAction(R.string.local_topic_prompt_allow) {
            if (isPermissionRevoked(activity)) {
                // The system won't ask again for a permission the user took back: the app's
                // settings screen is the only place to grant it.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                activity.startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS)
            } else {
                // Same permission request and follow-up as in startLocationFlow.
                activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe { granted ->
                        resetRevokedPermission(activity)
                        if (granted) {
                            followLocalTopic(activity, navFrom)
                        }
                    }
            }
        }.setSecondaryAction(R.string.local_topic_prompt_not_now)
            .show()
        // true means the dialog was shown, not that the user accepted it.
        return true
    }

    /**
     * A screen [activity] started returned: after the settings screen the prompt opened, the
     * permission is checked again and the local topic is followed when it was granted there.
     */
    fun onActivityResult(activity: FlipboardActivity, requestCode: Int, resultCode: Int, navFrom: String) {
        // Other request codes are ignored, so the activity can forward every result here.
        if (requestCode != REQUEST_CODE_LOCATION_SETTINGS) {
            return
        }
        // A permission granted in the settings screen clears the revoked flag here.
        resetRevokedPermission(activity)
        if (hasPermission(activity)) {
            // The accept event is logged only when the permission was actually granted in the
            // settings screen.
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.type, "local_topic_prompt")
                set(UsageEvent.CommonEventData.nav_from, navFrom)
                set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            }.submit()
            followLocalTopic(activity, navFrom)
        }
    }

    /**
     * The user asked for local news from [navFrom]: location updates start and, with the stored
     * location (the first one waited for up to a minute), the nearby lists are fetched and the
     * closest local topic (proximityRank 1, else the first) is followed. A failure is logged as
     * the [LocationTopicException] of its kind.
     */
    private fun followLocalTopic(activity: FlipboardActivity, navFrom: String) {
        // The chain can run for up to 90 seconds (60 for the location plus 30 for the request), so
        // it holds only the application context, not the activity.
        val context = activity.applicationContext
        // Updates start before the wait so that a fresh fix can arrive.
        startLocationUpdates(context)
        // defer reads the stored location at subscription time; when there is none, the chain
        // takes the next value from locationStored. If no location arrives within 60 seconds, the
        // fallback fails with LOCATION_RETRIEVAL_TIMEOUT.
        Observable.defer { lastLocation(context)?.let { Observable.just(it) } ?: locationStored.take(1) }
            .timeout(60, TimeUnit.SECONDS, Observable.error(LocationTopicException(LocationTopicException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT, null)))
            .flatMap { (latitude, longitude) ->
                FlipboardManager.instance.flapClient.client.getNearbyLocations(latitude, longitude)
                    .subscribeOn(Schedulers.io())
                    .timeout(30, TimeUnit.SECONDS)
                    .onErrorResumeNext { e: Throwable ->
                        val type = if (e is TimeoutException) LocationTopicException.ErrorType.LOCAL_TOPIC_TIMEOUT else LocationTopicException.ErrorType.LOCAL_TOPIC_ERROR
                        // The nearby request has its own 30-second limit: its TimeoutException
                        // becomes LOCAL_TOPIC_TIMEOUT, and any other error becomes
                        // LOCAL_TOPIC_ERROR with the cause kept. An empty item list also becomes
                        // LOCAL_TOPIC_ERROR.
                        Observable.error<flipboard.model.flapresponse.NearbyLocationResponse>(LocationTopicException(type, e))
                    }
            }
            .map { response ->
                response.items.firstOrNull { it.proximityRank == 1 } ?: response.items.firstOrNull()
                    ?: throw LocationTopicException(LocationTopicException.ErrorType.LOCAL_TOPIC_ERROR, null)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ local ->
                val section = Section(local.remoteid, local.feedType, local.title, local.service, local.image?.mediumURL, false)
                // This runs on the main thread. In the error handler, a throwable that is not a
                // LocationTopicException is logged with null as its extra.
                FlipboardManager.instance.user.followSection(section, true, true, navFrom, null, null, null, null)
            }, { e -> logNonFatal(e, (e as? LocationTopicException)?.errorType?.errorString) })
    }
}
