package app.view.rx

import android.view.View
import app.deferred.a_2
import wj.b_2
import zj.r_2

/**
 * Returns an observable of the view's focus state, emitting each time the focus changes.
 */
fun View.focusChanges(): a_2<Boolean> {
    // Returns a new observable for each call; the listener is attached only on subscription.
    return FocusChangeObservable(this)
}

private class FocusChangeObservable(
        private val view: View
) : a_2<Boolean>() {

    /**
     * Assigning onFocusChangeListener replaces any listener set on the view before, and b() later
     * sets it back to null.
     */
    override fun U0(observer: r_2<in Boolean>) {
        val listener = FocusChangeListener(view, observer).also { observer.a(it) }
        view.onFocusChangeListener = listener
    }

    override fun T0(): Boolean {
        return view.hasFocus()
    }

    private class FocusChangeListener(
            private val view: View,
            private val observer: r_2<in Boolean>
    ) : b_2(), View.OnFocusChangeListener {

        override fun b() {
            view.onFocusChangeListener = null
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Emits only while a() returns false.
            if (!a()) {
                observer.b(hasFocus)
            }
        }
    }
}
