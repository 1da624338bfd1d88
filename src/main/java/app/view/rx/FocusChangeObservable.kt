package app.view.rx

import android.view.View
import app.deferred.DeferredSingle
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Returns an observable of the view's focus state, emitting each time the focus changes.
 */
fun View.focusChanges(): DeferredSingle<Boolean> {
    // Returns a new observable for each call; the listener is attached only on subscription.
    return FocusChangeObservable(this)
}

private class FocusChangeObservable(
        private val view: View
) : DeferredSingle<Boolean>() {

    /**
     * Assigning onFocusChangeListener replaces any listener set on the view before, and onDispose()
     * later sets it back to null.
     */
    override fun begin(observer: Observer<in Boolean>) {
        val listener = FocusChangeListener(view, observer).also { observer.onSubscribe(it) }
        view.onFocusChangeListener = listener
    }

    override fun computeValue(): Boolean {
        return view.hasFocus()
    }

    private class FocusChangeListener(
            private val view: View,
            private val observer: Observer<in Boolean>
    ) : MainThreadDisposable(), View.OnFocusChangeListener {

        override fun onDispose() {
            view.onFocusChangeListener = null
        }

        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Emits only while not disposed.
            if (!isDisposed) {
                observer.onNext(hasFocus)
            }
        }
    }
}
