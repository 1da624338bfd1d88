package app.view.rx

import android.view.View
import android.view.ViewTreeObserver
import if_.a_2
import wj.b_2
import zj.m_2
import zj.r_2

/**
 * Returns an observable that emits each time the view's tree is drawn.
 */
fun View.draws(): m_2<Unit> {
    return DrawObservable(this)
}

private class DrawObservable(
        private val view: View
) : m_2<Unit>() {

    override fun w0(observer: r_2<in Unit>) {
        // When a_2.a(observer) is false, returns before any listener is created or registered.
        if (!a_2.a(observer)) return
        val listener = DrawListener(view, observer).also { observer.a(it) }
        view.viewTreeObserver.addOnDrawListener(listener)
    }

    private class DrawListener(
            private val view: View,
            private val observer: r_2<in Unit>
    ) : b_2(), ViewTreeObserver.OnDrawListener {

        override fun b() {
            // Reads viewTreeObserver again here rather than keeping the one used when adding the
            // listener.
            view.viewTreeObserver.removeOnDrawListener(this)
        }

        override fun onDraw() {
            // Emits only while a() returns false.
            if (!a()) {
                observer.b(Unit)
            }
        }
    }
}
