/*
 * Sends two magazine requests through FlipboardManager's flap client and turns their answers into
 * a result callback or toasts. Resetting a cover reports back through the caller's callback.
 * Deleting a magazine instead updates the user's magazine list and shows a toast itself.
 */
package helpers

import extensions.observeOnMain
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.Toaster
import flipboard.model.Magazine
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import res.R
import rx.ObserverAdapter
import util.Logger

/** The magazine-editing calls of the magazine menus, with their log channel. */
object UsageTrackerHelper {
    /** The log channel of magazine editing. */
    @JvmField
    val log: Logger = Logger.getOrCreate("magazine editing")

    /**
     * Asks the server to put [magazine]'s cover back to its automatic choice; [callback] gets the
     * server's result or the reason it failed.
     */
    @JvmStatic
    fun resetMagazineCover(magazine: Magazine, callback: FlapService.ResultCallback<Map<String, Any>>) {
        // With no target there is nothing to send, so the callback fails at once, on the calling
        // thread.
        val target = magazine.magazineTarget
        if (target == null) {
            callback.onError("magazine has no target")
            return
        }
        FlipboardManager.instance.flapClient.client.resetMagazineCover(target)
            .subscribeOnIo()
            .observeOnMain()
            .subscribe({ response ->
                if (response.success) {
                    // A null result becomes an empty map; only the outer Map type is checked, not
                    // its keys or values.
                    @Suppress("UNCHECKED_CAST")
                    callback.onSuccess((response.result as Map<String, Any>?) ?: emptyMap())
                } else {
                    // Prefers the server's user-facing message, then its error message, then a
                    // fixed text, so onError gets a non-null string.
                    callback.onError(response.displaymessage ?: response.errormessage ?: "reset cover failed")
                }
            }, { error -> callback.onError(error.message ?: error.toString()) })
    }

    /**
     * Deletes the magazine [magazineTarget] on the server; once done it is taken off the user's
     * magazines and a success toast is shown (an error toast when the server refuses).
     */
    @JvmStatic
    fun showDeleteSuccess(activity: FlipboardActivity, magazineTarget: String) {
        // The subscription is not returned, so the caller has nothing to cancel the request with.
        FlipboardManager.instance.flapClient.client.destroyMagazine(magazineTarget)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                if (response.success) {
                    val user = FlipboardManager.instance.user
                    // Replaces the list with one holding no magazine of that target; a target
                    // absent from the list leaves it with the same contents.
                    user.magazines = user.magazines.filter { it.magazineTarget != magazineTarget }
                    Toaster.show(activity, activity.getString(R.string.delete_magazine_success))
                } else {
                    // A refused response and a failed call both end in this same error toast.
                    Toaster.error(activity, activity.getString(R.string.delete_magazine_error))
                }
            }
            .doOnError { Toaster.error(activity, activity.getString(R.string.delete_magazine_error)) }
            .subscribe(ObserverAdapter<Any>())
    }
}
