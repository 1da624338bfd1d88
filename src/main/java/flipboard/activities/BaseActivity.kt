/*
 * Base activity that records its own lifecycle: each callback sets flags and pushes an
 * ActivityEvent into a replaying subject, which lifecycleEvents exposes and
 * ActivityLifecycleProvider uses to end streams. Result callbacks and permission subjects are
 * stored by request code when a request starts. They are removed when the matching answer arrives
 * in onActivityResult or onRequestPermissionsResult. A lock-guarded set shared by all instances
 * lists the live activities from onCreate to onDestroy, and injection through the Hilt component
 * runs before super.onCreate.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManagerHolder
import flipboard.gui.ToastHelper
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import lifecycle.ActivityEvent

/**
 * Root of the app's activities. It tracks where the activity is in its lifecycle (and publishes
 * that as [lifecycleEvents] so streams can end with the screen), routes activity results and
 * permission answers to the callbacks that asked for them, and owns the screen's progress dialog
 * and message helper. Its view models come from the app's dependency graph (app.config2), through
 * the activity's component.
 */
open class BaseActivity : AppCompatActivity(), GeneratedComponentManagerHolder {

    /**
     * Replays the latest event to each new subscriber, which is how a late subscriber learns the
     * current phase.
     */
    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()
    private val resultCallbacks = SparseArray<(Int, Int, Intent?) -> Unit>()
    /**
     * Subjects of permission requests not yet answered, keyed by request code; onDestroy completes
     * all of them.
     */
    private val permissionRequests = SparseArray<PublishSubject<Boolean>>()
    /**
     * Next code to hand out; codes cycle through 0x7100..0x71ff.
     */
    private var nextPermissionRequestCode = PERMISSION_REQUEST_BASE

    private var created = false
    private var destroyed = false
    private var resumed = false

    /** True between onStart and onStop. */
    var isStarted: Boolean = false
        private set

    /** Whether the screen shows its toolbar; screens drawn edge to edge turn it off in onCreate. */
    open var showToolbar: Boolean = true
        set(value) {
            field = value
            // With no support action bar only the field changes, and the hook below still runs.
            supportActionBar?.let { if (value) it.show() else it.hide() }
            onShowToolbarChanged()
        }

    /** Called after [showToolbar] changes, for screens that keep a toolbar of their own. */
    protected open fun onShowToolbarChanged() {}

    /** Spinner dialog shown while the screen waits for work to finish. */
    val progressIndicator: ProgressIndicator by lazy { ProgressIndicator(this) }

    /** Shows short messages and errors to the user. */
    val messenger: ToastHelper by lazy { ToastHelper(this) }

    /** Name reported for this screen in usage events. */
    open val analyticsPageName: String
        get() = getUsageName()

    /** Short name of this screen used in usage tracking; subclasses give their own. */
    open fun getUsageName(): String = javaClass.simpleName.removeSuffix("Activity").lowercase()

    private val componentManager by lazy { ActivityComponentManager(this) }

    override fun componentManager(): ActivityComponentManager = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /**
     * Wraps the platform default factory with Hilt's activity factory so that injected view models
     * can be built.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The app's dependency graph fills the injected members before the screen is built.
        core.injectMembers(generatedComponent(), this)
        // Runs after injection, so anything super.onCreate creates can already use the injected
        // members.
        super.onCreate(savedInstanceState)
        created = true
        destroyed = false
        // The set is shared by every instance, so every access locks on it.
        synchronized(liveActivities) { liveActivities.add(this) }
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        lifecycleSubject.onNext(ActivityEvent.RESUME)
    }

    override fun onPause() {
        // Closing events are pushed before super's callback, so bound streams stop before the
        // platform tears the phase down; opening events are pushed after super's callback.
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        isStarted = false
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        destroyed = true
        synchronized(liveActivities) { liveActivities.remove(this) }
        progressIndicator.dismiss()
        // Pending permission subjects complete with no value, so their subscribers end instead of
        // waiting for an answer that cannot come.
        for (i in 0 until permissionRequests.size()) {
            permissionRequests.valueAt(i).onComplete()
        }
        permissionRequests.clear()
        super.onDestroy()
    }

    /** True while the activity is in the foreground (between onResume and onPause). */
    fun isActive(): Boolean = resumed && !isFinishing

    /** An intent for the home screen, opened from this screen ([navFrom] names the way out). */
    fun homeIntent(navFrom: String): Intent = util.homeIntent(this, navFrom)

    /** Opens the home screen with [intent] (see [homeIntent]). */
    fun startHomeActivity(intent: Intent) {
        startActivity(intent)
    }

    /** True from onCreate until the activity finishes or is destroyed. */
    fun isRunning(): Boolean = created && !destroyed && !isFinishing

    /** The lifecycle events of this activity; a new subscriber first gets the latest one. */
    fun lifecycleEvents(): Observable<ActivityEvent> = lifecycleSubject.hide()

    /** Gives transformers that end a stream when this activity reaches the matching event. */
    fun lifecycleProvider(): ActivityLifecycleProvider = ActivityLifecycleProvider(lifecycleEvents())

    fun dismissProgressIndicator() {
        progressIndicator.dismiss()
    }

    /**
     * Starts [intent] for a result; [onResult] receives (requestCode, resultCode, data) once the
     * started activity returns. A newer launch with the same request code replaces the callback.
     */
    fun launchForResult(intent: Intent, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
        launchForResult(intent, requestCode, null, onResult)
    }

    fun launchForResult(intent: Intent, requestCode: Int, options: Bundle?, onResult: (Int, Int, Intent?) -> Unit) {
        resultCallbacks.put(requestCode, onResult)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode, options)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Super runs first. A code with no stored callback falls through untouched, and a stored
        // callback is removed before it runs so it fires only once.
        val callback = resultCallbacks.get(requestCode)
        if (callback != null) {
            resultCallbacks.remove(requestCode)
            callback(requestCode, resultCode, data)
        }
    }

    /**
     * Asks for a runtime permission. The observable emits true when it is (or already was)
     * granted and false when refused, then completes.
     */
    fun requestPermission(permission: String): Observable<Boolean> {
        // When the permission is already granted, this answers true at once, uses no request code
        // and shows no system prompt.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        // Post-increment, so this request takes the current code. After 0x71ff the counter becomes
        // 0x7200, passes the limit and resets, so the 256 codes are reused in turn.
        val requestCode = nextPermissionRequestCode++
        if (nextPermissionRequestCode > PERMISSION_REQUEST_BASE + 0xff) {
            nextPermissionRequestCode = PERMISSION_REQUEST_BASE
        }
        val subject = PublishSubject.create<Boolean>()
        permissionRequests.put(requestCode, subject)
        // The system prompt is requested on subscribe, not here, so the subject is registered
        // before any answer can come. Each subscription asks again with the same code, and a
        // request that is never subscribed stays pending until onDestroy.
        return subject.doOnSubscribe {
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes not issued by requestPermission, or already answered, are ignored.
        val subject = permissionRequests.get(requestCode) ?: return
        permissionRequests.remove(requestCode)
        // Every requested permission must be granted, and an empty result array counts as refused.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        subject.onNext(granted)
        subject.onComplete()
    }

    companion object {
        private const val PERMISSION_REQUEST_BASE = 0x7100

        /**
         * LinkedHashSet keeps insertion order, which gives oldest first; the set is guarded by
         * synchronizing on itself.
         */
        private val liveActivities = LinkedHashSet<BaseActivity>()

        /** The activities created and not yet destroyed, oldest first. */
        @JvmStatic
        fun liveActivities(): List<BaseActivity> = synchronized(liveActivities) { liveActivities.toList() }
    }
}
