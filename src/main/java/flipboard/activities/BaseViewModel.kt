/*
 * Base view model that gathers kept subscriptions in one composite and disposes of them all when
 * the view model is cleared.
 */
package flipboard.activities

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the screens' view models (keeping the screen's state, see [StateViewModel]): subscriptions a view model makes are kept here and disposed
 * of when the view model is cleared, so none outlives its screen.
 */
open class BaseViewModel : StateViewModel() {
    private val disposables = CompositeDisposable()

    /** Keeps [disposable] until this view model is cleared. */
    protected fun keep(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onCleared() {
        // clear disposes every kept subscription but leaves the composite usable.
        disposables.clear()
        super.onCleared()
    }
}
