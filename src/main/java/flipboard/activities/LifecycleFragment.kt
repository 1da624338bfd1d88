/*
 * Base fragment that publishes each lifecycle callback as a FragmentEvent, so observers can tie
 * their work to the fragment through lifecycle(). It also routes toolbar menu clicks to
 * onOptionsItemSelected and marks each intent it starts with a launched_by_flipboard_activity
 * extra.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import events.LifecycleProvider
import flipboard.gui.actionbar.FLToolbar
import resources.R
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import lifecycle.FragmentEvent

open class LifecycleFragment : Fragment(), LifecycleProvider {

    /**
     * True from onDetach until the next onAttach.
     */
    private var detached: Boolean = false

    /**
     * A BehaviorSubject replays the latest event to new subscribers, so late observers still learn
     * the current state.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    /**
     * Null while the fragment is not attached; the cast throws if the host is some other activity
     * type.
     */
    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    val hostActivity: FlipboardActivity?
        get() = flipboardActivity

    private fun onToolbarItemSelected(menuItem: MenuItem): Boolean {
        return onOptionsItemSelected(menuItem)
    }

    override fun lifecycle(): Observable<FragmentEvent> {
        // hide() exposes only the Observable side so callers can't push events.
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        // Teardown events are sent before super and setup events after it, so subscribers hear
        // about teardown before the framework performs it.
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // Prefers a toolbar with id toolbar inside this fragment's own view, falling back to the
        // activity's toolbar only if that is an FLToolbar.
        if (hasOptionsMenu()) {
            (view.findViewById<FLToolbar>(R.id.toolbar) ?: flipboardActivity?.toolbar as? FLToolbar)?.addMenuListener {
                onToolbarItemSelected(it)
            }
        }
    }

    override fun startActivity(intent: Intent) {
        // An existing value, even false, is left as is.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
