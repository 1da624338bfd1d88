/*
 * Tracks home-screen widgets of the medium and small providers, keeps one WidgetSection per
 * distinct section they show, and schedules periodic feed refreshes through AlarmManager. Creating
 * the manager stores it in the companion's instance, which AlarmReceiver and setUpdateInterval
 * depend on. It then subscribes to privacy-policy state events, which reset every widget to the
 * user's cover stories. Each widget's section id, the chosen update interval and the time of the
 * last alarm update live in the "widget_state" shared preferences. AlarmReceiver handles the
 * scheduled alarm plus boot and user-present broadcasts, refreshing each tracked section's feed
 * and re-arming the alarm.
 */
package flipboard.widget

import io.reactivex.disposables.Disposable
import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import util.getString
import app.core.CoreActionConfig.pendingIntentFlags
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import resources.R.string as StringRes
import app.login.PrivacyPolicyState
import app.ads2.AppLog
import widgets.WidgetSection
import java.util.concurrent.TimeUnit

class FlipboardWidgetManager(private val context: Context) {
    val log = AppLog.getOrCreate("widget")

    /**
     * Holds at most one entry per section remoteId, shared by all widgets showing that section.
     */
    private val widgets = mutableListOf<WidgetSection>()
    /**
     * Non-null while subscribed; observeSections checks it so a second call does not subscribe
     * twice.
     */
    private var observer: Disposable? = null

    init {
        instance = this
        observeSections()
    }

    /**
     * Recomputed from AppWidgetManager on every read, with medium ids before small ids.
     */
    val appWidgetIds: IntArray
        get() {
            val mediumIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java.name))
            val smallIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FlipboardWidgetSmall::class.java.name))
            return mediumIds + smallIds
        }

    /**
     * The key is the widget id plus "Section", so widget 42 uses "42Section"; with nothing stored,
     * the cover stories remote id is used.
     */
    fun getSectionIdForWidget(id: Int): String = widgetSharedPrefs.getString(id.toString() + "Section") ?: FlipboardManager.instance.user.coverStories.remoteId

    /**
     * Do [Section] lookups if they haven't been looked up before.
     */
    fun getOrCreateWidget(context: Context, id: Int): WidgetSection {
        val sectionId = getSectionIdForWidget(id)
        val user = FlipboardManager.instance.user
        // If the user no longer has the stored section, the widget falls back to cover stories.
        val section = user.findSection(sectionId) ?: user.coverStories
        // Matching by remoteId lets two widgets on the same section share one WidgetSection.
        var widget = widgets.find { it.section.remoteId == section.remoteId }
        if (widget == null) {
            widget = WidgetSection(context = context, section = section)
            widgets += widget
        }
        return widget
    }

    fun onWidgetsRemoved(removedWidgetIds: IntArray) {
        // Ids being removed are subtracted, so sections shown only by those widgets drop out of
        // sectionIds.
        val remainingIds = appWidgetIds.toList() - removedWidgetIds.toList()
        val sectionIds = remainingIds.map{ getSectionIdForWidget(it) }.distinct()
        // The list iterator allows removing entries while walking the list; each dropped section
        // is released first.
        widgets.listIterator().run {
            while (hasNext()) {
                val widget = next()
                if (sectionIds.contains(widget.section.remoteId).not()) {
                    widget.release()
                    remove()
                }
            }
        }
        // When no sections remain, the privacy-policy subscription is disposed; resumeObserving
        // subscribes again.
        if (widgets.isEmpty()) {
            observer?.run {
                if (log.isEnabled) {
                    Log.d(if (log == AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "removeSectionsObserver")
                }
                dispose()
                observer = null
            }
        }
    }

    fun resumeObserving() {
        observeSections()
    }

    fun scheduleAlarm(initialDelayMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "widget_alarm_update"
        // A fixed request code and action make every call resolve to the same PendingIntent, so
        // the cancel below hits the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 8276, intent, pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, true))
        val delayMillis = updateInterval.intervalMillis

        // Cancelling first means rescheduling replaces the alarm; with NEVER (0 ms) the alarm
        // simply stays cancelled.
        alarmManager.cancel(pendingIntent)
        if (delayMillis > 0) {
            // ELAPSED_REALTIME does not wake the device; the first firing comes initialDelayMillis
            // from now, then one roughly every delayMillis.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + initialDelayMillis,
                    delayMillis,
                    pendingIntent)
        }
    }

    private fun refreshWidgets() {
        // Rebuilds from scratch: one cover-stories WidgetSection, and every current widget's
        // stored section is rewritten to cover stories.
        widgets.forEach { it.release() }
        widgets.clear()
        val ids = appWidgetIds
        if (ids.isNotEmpty()) {
            widgets += WidgetSection(context, FlipboardManager.instance.user.coverStories)
            ids.forEach { widgetSharedPrefs.edit().putString(it.toString() + "Section", FlipboardManager.instance.user.coverStories.remoteId).apply() }
        }
    }

    private fun observeSections() {
        if (observer == null) {
            if (log.isEnabled) {
                Log.d(if (log == AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "addSectionsObserver")
            }
            // Every privacy-policy state event triggers refreshWidgets.
            observer = PrivacyPolicyState.events().observe()
                .subscribe {
                    refreshWidgets()
                    if (log.isEnabled) {
                        Log.d(if (log == AppLog.main) AppLog.tag else AppLog.tag + ": " + log.name, "switch user / reset section")
                    }
                }
        }
    }

    companion object {
        val widgetSharedPrefs: SharedPreferences by lazy { FlipboardManager.instance.appContext.getSharedPreferences("widget_state", Context.MODE_PRIVATE) }

        /** The widgets' stored state ([widgetSharedPrefs]), under the name the providers use. */
        val prefs: SharedPreferences
            get() = widgetSharedPrefs
        /**
         * Any stored value other than the hourly or daily millis, including the missing default -1
         * or 0, maps to NEVER.
         */
        val updateInterval get() = when(widgetSharedPrefs.getLong("pref_key_widget_update_interval_millis", -1)) {
            UpdateInterval.HOURLY.intervalMillis -> UpdateInterval.HOURLY
            UpdateInterval.DAILY.intervalMillis -> UpdateInterval.DAILY
            else -> UpdateInterval.NEVER
        }

        @SuppressLint("StaticFieldLeak")
        lateinit var instance: FlipboardWidgetManager

        /**
         * Saves the interval, then arms the alarm with the interval itself as first delay, e.g.
         * HOURLY first fires after one hour; NEVER makes no scheduling call here.
         */
        fun setUpdateInterval(newInterval: UpdateInterval) {
            val newMillis = newInterval.intervalMillis
            widgetSharedPrefs.edit().putLong("pref_key_widget_update_interval_millis", newMillis).apply()
            if (newMillis > 0) {
                // instance is lateinit, so this throws if no manager has been constructed yet.
                instance.scheduleAlarm(newMillis)
            }
        }

        enum class UpdateInterval(val displayNameResId: Int, val intervalMillis: Long) {
            NEVER(StringRes.widget_update_interval_never, 0),
            HOURLY(StringRes.widget_update_interval_hourly, TimeUnit.HOURS.toMillis(1)),
            /**
             * DAILY's interval is 12 hours, 43,200,000 ms.
             */
            DAILY(StringRes.widget_update_interval_daily, TimeUnit.HOURS.toMillis(12))
        }
    }

    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val widgetsManager = FlipboardWidgetManager.instance
            val action = intent.action
            var delayMillis = updateInterval.intervalMillis
            // Acts only when widgets exist, an interval other than NEVER is set, and the action is
            // non-blank.
            if (widgetsManager.appWidgetIds.isNotEmpty() && delayMillis > 0 && action?.isNotBlank() == true) {
                var isNowOn = false
                when (action) {
                    Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT -> {
                        val now = System.currentTimeMillis()
                        // Defaulting to now makes a missing timestamp count as 0 ms elapsed.
                        val lastUpdateTimeStamp = widgetSharedPrefs.getLong("pref_key_last_widget_alarm_update", now)
                        val elapsedMillis = now - lastUpdateTimeStamp
                        // Example with HOURLY (3,600,000 ms): last update 40 minutes ago gives
                        // 2,400,000 ms, which is below the interval, so delayMillis becomes
                        // 1,200,000 and isNowOn stays false.
                        if (elapsedMillis >= delayMillis) {
                            isNowOn = true
                        } else {
                            delayMillis -= elapsedMillis
                        }
                    }
                }

                // Only the alarm's own action, or boot or unlock once an interval has fully
                // passed, goes on to the update.
                if (isNowOn || "widget_alarm_update" == action) {
                    // The timestamp is written before the due check, so it moves forward even when
                    // no feed is updated.
                    widgetSharedPrefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply()
                    // Feeds are refreshed and the alarm re-armed only when the user reports this
                    // interval as due.
                    if (FlipboardManager.instance.user.isIntervalDue(delayMillis)) {
                        FlipboardWidgetManager.instance.widgets.forEach {
                            FeedUpdater.updateFeed(section = it.section, isAuto = true, userRefresh = false)
                        }

                        widgetsManager.scheduleAlarm(delayMillis)
                    }
                }
            }
        }
    }
}
