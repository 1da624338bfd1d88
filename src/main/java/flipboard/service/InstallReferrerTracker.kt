/*
 * fetchInstallReferrer returns early if a stored flag shows the referrer was already read.
 * Otherwise it waits for the first login session event and then opens a connection to the Play
 * Install Referrer service. On an OK response, the referrer query string and the install start
 * time go to processReferrer. That method parses the UTM fields and logs them as a usage event,
 * may expand a flip.it link and store the result, and writes partner, briefing and campaign
 * preferences. The subscription field holds the login listener until the first login consumes it.
 */
package flipboard.service

import android.content.Context
import androidx.core.content.edit
import app.ads2.Logger
import app.events.DefaultObserver
import app.login.PrivacyPolicyState
import util.SessionEvents
import extensions.subscribeOnIo
import io.reactivex.disposables.Disposable
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Logs Google Play Install Referrer data to UsageEvents and various local storage.
 * Data contains details of utm tags (ie campaign tracking) and how users landed on the
 * Play Store listing.
 * Install Referrer data is read once, after a login, and safely fails.
 * Attribution only happens within one hour of the install.
 */
object InstallReferrerTracker {
    private var subscription: Disposable? = null

    private val logger = Logger.getOrCreate("install_referrer")

    private val attributionWindowMillis: Long  = TimeUnit.HOURS.toMillis(1)

    private fun startReferrerConnection(context: Context) {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // On any other response code the read flag stays unset, so a later call to
                // fetchInstallReferrer tries again.
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    logger.d("InstallReferrer connected")
                    val details = referrerClient.installReferrer
                    // A blank referrer counts as none, but the read flag is still set below.
                    val referrerString = details.installReferrer?.takeUnless { it.isNullOrBlank() }
                    val installBeginTimestamp = details.installBeginTimestampSeconds
                    if (referrerString != null) {
                        // The service reports seconds; for example, 1,000 s becomes 1,000,000 ms
                        // to match currentTimeMillis.
                        processReferrer(referrerString, TimeUnit.SECONDS.toMillis(installBeginTimestamp))
                    }
                    // Mark that install referrer url was fetched so that we don't do it again if user logs out
                    // and then in again
                    GlobalPrefs.getGlobalNoBackupSharedPrefs().edit {
                        putBoolean("pref_install_referrer_is_read", true)
                    }
                    referrerClient.endConnection()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }


    private fun processReferrer(queryString: String, installBeginTimestamp: Long) {
        logger.d("query string: $queryString")

        // The referrer is a bare query string such as utm_source=a&utm_medium=b, so prefixing a
        // URL lets HttpUrl parse its parameters; if parsing fails, nothing is recorded.
        val url = "https://play.google.com/store/apps/details?$queryString".toHttpUrlOrNull()
        if (url != null) {
            val now = System.currentTimeMillis()

            // Install at T ms qualifies while now ≤ T + 3,600,000. Only the flip.it expansion
            // below depends on this; the UTM event and the preferences are written regardless.
            val isWithinAttributionWindow = now <= installBeginTimestamp + attributionWindowMillis
            val flipitLink = url.queryParameter("flipit")
            // Lengthen the URL if provided.
            if (isWithinAttributionWindow && !flipitLink.isNullOrBlank()) {
                logger.d("flip.it URL: $flipitLink")
                // Runs on the IO scheduler. On success the expanded URL is saved and emitted to
                // redirectSubject, which is then completed; an error is forwarded to the subject
                // instead.
                AppManager.instance.apiClient.lengthenUrl(flipitLink).subscribeOnIo()
                    .doOnNext { lengthenURLResponse ->
                        logger.d("lengthen URL response: $lengthenURLResponse")
                        GlobalPrefs.getGlobalSharedPrefs().edit {
                            putString("key_playstore_flipit_redirect", lengthenURLResponse.toString())
                        }
                        PrivacyPolicyState.redirectSubject.emit(lengthenURLResponse)
                        PrivacyPolicyState.redirectSubject.onComplete()
                    }
                    .doOnError { PrivacyPolicyState.redirectSubject.onError(it) }
                    .subscribe(DefaultObserver())
            }

            val campaign = url.queryParameter("utm_campaign")
            val source = url.queryParameter("utm_source")
            val medium = url.queryParameter("utm_medium")
            try {
                // Missing UTM parameters are set as null values.
                val usageEvent = UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                usageEvent.set(UsageEvent.CommonEventData.target_id, campaign)
                usageEvent.set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content"))
                usageEvent.set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term"))
                usageEvent.set(UsageEvent.CommonEventData.source, source)
                usageEvent.set(UsageEvent.CommonEventData.method, medium)
                usageEvent.set(UsageEvent.CommonEventData.url, flipitLink)
                usageEvent.submit()
            } catch (e: Exception) {
                // don't crash out if something's wrong with the URL
            }

            // A seneca medium with a non-blank source triggers partner handling and stores the
            // source as installed_version.
            if (medium == "seneca" && !source.isNullOrBlank()) {
                AppManager.instance.handlePartnerInstall()
                val prefs = GlobalPrefs.getGlobalSharedPrefs()
                prefs.edit {
                    putString("installed_version", source)
                }
            }
            // The campaign is written even when null, and putString with null removes the key.
            GlobalPrefs.getGlobalSharedPrefs().edit {
                // Set up from_briefing
                if (source == "briefing") {
                    putBoolean("from_briefing", true)
                }
                // Save campaign key
                putString("campaign", campaign)
            }
        }
    }

    fun fetchInstallReferrer(context: Context) {
        // Reads the same no-backup flag that the OK branch writes.
        val isPlayStoreReferrerRead = GlobalPrefs.getGlobalNoBackupSharedPrefs().getBoolean("pref_install_referrer_is_read", false)
        if (isPlayStoreReferrerRead) {
            return
        }
        val sessionEventObservable = SessionEvents.events()
        subscription = sessionEventObservable.filter {
            it is SessionEvents.SessionEvent.LoginEvent
        }.doOnNext {
            startReferrerConnection(context)
            // Disposing after the first login makes one connection attempt per call.
            subscription?.dispose()
            subscription = null
        }.subscribeWith(DefaultObserver())
    }
}
