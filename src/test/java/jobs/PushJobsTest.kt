/*
 * Exercises the push service, the notification settings and the home-screen widget, against a
 * server the rule provides for each test. The push service is found from the manifest, as the
 * messaging SDK finds it, and its callbacks are called directly in place of real deliveries. The
 * tall-screen qualifier keeps every settings row laid out, so taps by text can reach them. Results
 * are checked in the server's store, under its lock, and through Robolectric's shadows of the
 * notification, alarm and widget managers.
 */
package jobs

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetMedium
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push notifications and their settings, and the home-screen widget's refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp") // a tall screen, so each settings list shows all its rows at once
class PushJobsTest {
    @get:Rule val serverRule = AppRun.ServerPerTest()
    private val server get() = serverRule.server
    private val app get() = RuntimeEnvironment.getApplication()

    /** The app's push service as the messaging SDK finds it: the manifest's MESSAGING_EVENT service. */
    @Suppress("UNCHECKED_CAST")
    private fun messagingService(): FirebaseMessagingService {
        // single() fails the test unless exactly one service in the app's package answers the
        // messaging action.
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        // create() runs the service's onCreate so its callbacks can be called.
        return Robolectric.buildService(Class.forName(found.serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
    }

    /** Signing in registers the device's push token; a push delivered to the device is shown. */
    @Test
    fun pushShownAndDeviceRegisteredOnSignIn() {
        val service = messagingService()
        // The messaging instance and onNewToken are given the same token, so sign-in has one value
        // to register.
        FirebaseMessaging.getInstance().issueToken("device-token-1")
        service.onNewToken("device-token-1")
        AppRun.signIn("alexeditor", "password1")
        // Account 1001's device list on the server must gain the token after sign-in.
        assertTrue("the device is registered", AppRun.waitFor { synchronized(server.store) { "device-token-1" in server.store.accounts[1001L]!!.devices } })
        // A data message for uid 1001, the signed-in account; its alert is the text the
        // notification should show.
        service.onMessageReceived(RemoteMessage(bundleOf("uid" to "1001", "title" to "New comment", "alert" to "Sam Reader commented on your flip")))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The failure message lists the text of every notification posted.
        assertTrue(shown.map { it.extras.getCharSequence(Notification.EXTRA_TEXT) }.toString(),
            shown.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == "Sam Reader commented on your flip" })
    }

    /** Settings -> Notifications lists the server's push settings; a switch turned off is stored on the server. */
    @Test
    fun pushSettingsSwitchReachesServer() {
        AppRun.signIn("alexeditor", "password1")
        // Waits until config.json carries the grouped push settings that the Notifications page
        // lists.
        assertTrue("the config is loaded", AppRun.refreshConfig { it.pushNotificationSettingsGrouped != null })
        val settings = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(app))
        AppRun.tap(settings.window.decorView, "Notifications")
        assertTrue(AppRun.texts(settings).toString(), AppRun.waitFor { "New follower" in AppRun.texts(settings) && "Top stories" in AppRun.texts(settings) })
        // Tapping the row turns its switch off.
        AppRun.tap(settings.window.decorView, "New follower")
        // The server check follows leaving the page.
        settings.onBackPressed()
        assertTrue("the server keeps the switch", AppRun.waitFor {
            // The account's state data is searched as text for the setting's key paired with
            // false.
            synchronized(server.store) { "\"PUSH_NOTIFICATION_SETTING_NEW_FOLLOWER\":false" in server.store.accounts[1001L]!!.stateData.toString() }
        })
    }

    /**
     * The widget's settings page sets an hourly refresh; the alarm refreshes the widget's
     * stories, and its next arrow then pages through them.
     */
    @Test
    fun widgetIntervalFromSettingsRefreshes() {
        AppRun.signIn("alexeditor", "password1")
        // Following a topic gives the widget stories to show.
        FlipboardManager.instance.user.addSection(Section(TocSection("flipboard/topic%2Fscience", "topic")))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The returned id addresses this widget in the checks that follow.
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, res.R.layout.widget_medium)
        val page = AppRun.launch(FLPreferenceActivity::class.java, FLPreferenceActivity.createIntent(app, FLPreferenceActivity.PreferencePage.Widget))
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).containsAll(listOf("Never", "Every hour", "Twice a day")))
        AppRun.tap(page.window.decorView, "Every hour")
        // single() requires that choosing hourly scheduled exactly one alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        // Before the alarm fires, the widget does not show the story.
        assertFalse(AppRun.texts(widgets.getViewFor(id)).contains("A placeholder story about distant stars"))
        // Firing the alarm's PendingIntent stands in for the hour passing.
        alarm.operation!!.send()
        assertTrue(AppRun.texts(widgets.getViewFor(id)).toString(),
            AppRun.waitFor { "A placeholder story about distant stars" in AppRun.texts(widgets.getViewFor(id)) })
        // Clearing the recorded starts here means the null check at the end sees only what the
        // next arrow starts.
        shadowOf(app).clearNextStartedActivities()
        // The next arrow's broadcast, as the widget sends it
        app.sendBroadcast(Intent(app, FlipboardWidgetMedium::class.java).setAction("action_next_item").putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        assertTrue(AppRun.texts(widgets.getViewFor(id)).toString(),
            AppRun.waitFor { "A placeholder story about mountain trails" in AppRun.texts(widgets.getViewFor(id)) })
        // The arrow pages within the widget rather than starting an activity.
        assertNull("the settings page no longer opens", shadowOf(app).nextStartedActivity)
    }
}
