/*
 * Builds a transformer from the activity's lifecycle provider that ends the stream at the DESTROY
 * event; apply it with compose before subscribing.
 */
package rx

import flipboard.activities.BaseActivity
import io.reactivex.ObservableTransformer
import lifecycle.ActivityEvent

/**
 * Ties a stream to a screen: the stream completes when the activity is destroyed, so its callbacks
 * never run against a dead screen.
 */
object BindTransformer {
    @JvmStatic
    fun <T> from(activity: BaseActivity): ObservableTransformer<T, T> =
        activity.lifecycleProvider().bindUntilEvent(ActivityEvent.DESTROY)
}
