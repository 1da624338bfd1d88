package app.view.rx

import android.view.View
import if_.a_2
import wj.b_2
import zj.m_2
import zj.r_2

/**
 * Returns an observable that emits a [LayoutChangeEvent] with the new and old bounds
 * each time the view's layout changes.
 */
fun View.layoutChangeEvents(): m_2<LayoutChangeEvent> {
    return LayoutChangeObservable(this)
}

private class LayoutChangeObservable(
        private val view: View
) : m_2<LayoutChangeEvent>() {

    override fun w0(observer: r_2<in LayoutChangeEvent>) {
        // When a_2.a(observer) is false, returns before any listener is created or added to the
        // view.
        if (!a_2.a(observer)) return
        // The listener is handed to observer.a before it is added to the view.
        val listener = LayoutChangeListener(view, observer).also { observer.a(it) }
        view.addOnLayoutChangeListener(listener)
    }

    private class LayoutChangeListener(
            private val view: View,
            private val observer: r_2<in LayoutChangeEvent>
    ) : b_2(), View.OnLayoutChangeListener {

        /**
         * Removes only this listener; other layout listeners on the view stay attached.
         */
        override fun b() {
            view.removeOnLayoutChangeListener(this)
        }

        override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
        ) {
            // Emits only while a() returns false; calls after that are dropped.
            if (!a()) {
                // Carries both the new and the old bounds, e.g. right 100 to 120 gives right=120,
                // oldRight=100.
                val event = LayoutChangeEvent(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                observer.b(event)
            }
        }
    }
}
