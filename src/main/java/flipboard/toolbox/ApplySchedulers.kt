/*
 * Gives RxJava 3 a main-thread scheduler, built once on first use, and an operator that runs
 * upstream work on IO threads and delivers results on that scheduler.
 */
package flipboard.toolbox

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/** The main thread as an RxJava 3 scheduler (tasks are posted to the main looper). */
val mainThreadScheduler3: Scheduler by lazy {
    val handler = Handler(Looper.getMainLooper())
    // Schedulers.from uses the lambda as an Executor, so tasks are posted to the main looper in
    // order.
    Schedulers.from { runnable -> handler.post(runnable) }
}

/** Subscribes on the IO threads and delivers on the main thread (RxJava 3). */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(mainThreadScheduler3)
