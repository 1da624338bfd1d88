package app.deferred

import zj.m_2
import zj.r_2

/**
 * begin always runs before computeValue, on every w0 call.
 */
abstract class DeferredSingle<T> : m_2<T>() {

    override fun w0(observer: r_2<in T>) {
        begin(observer)
        observer.b(computeValue())
    }

    protected abstract fun computeValue(): T

    protected abstract fun begin(observer: r_2<in T>)

}
