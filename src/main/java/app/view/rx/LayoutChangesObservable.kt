package app.view.rx

import android.view.View
import if_.a_2
import wj.b_2
import zj.m_2
import zj.r_2

/**
 * Returns an observable that emits each time the view's layout changes.
 */
fun View.layoutChanges(): m_2<Unit> {
    return LayoutChangesObservable(this)
}

private class LayoutChangesObservable(
        private val view: View
) : m_2<Unit>() {

    override fun w0(observer: r_2<in Unit>) {
        // When a_2.a(observer) is false, returns before any listener is created or added to the
        // view.
        if (!a_2.a(observer)) return
        val listener = LayoutChangesListener(view, observer).also { observer.a(it) }
        view.addOnLayoutChangeListener(listener)
    }

    private class LayoutChangesListener(
            private val view: View,
            private val observer: r_2<in Unit>
    ) : b_2(), View.OnLayoutChangeListener {

        override fun b() {
            // Removes only this listener, leaving other layout listeners on the view attached.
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
            if (!a()) {
                // Emits Unit and drops the bounds; layoutChangeEvents carries the new and old
                // bounds.
                observer.b(Unit)
            }
        }
    }
}
