package util

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.events.DefaultObserver
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import res.R
import usage.UsageTracker

/** Opens the app's management screens. */
object ActivityLauncher {

    /**
     * Lets the owner of the magazine [sectionId] manage its contributors: the contributors are
     * fetched and listed, and choosing one (after a confirmation) removes them from the magazine.
     */
    @JvmStatic
    fun manageContributors(activity: FlipboardActivity, sectionId: String, navFrom: String) {
        val section = FlipboardManager.instance.user.findSection(sectionId)
        val target = section?.meta?.magazineTarget ?: sectionId
        FlipboardManager.instance.flapClient.client.getMagazineContributors(sectionId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { response ->
                // The owner is listed too, but can't be removed.
                val contributors = response.contributors.orEmpty().filter { it.type != "owner" }
                showContributors(activity, target, contributors, navFrom)
            }
            .doOnError { Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show() }
            .subscribe(DefaultObserver())
    }

    private fun showContributors(activity: FlipboardActivity, target: String, contributors: List<Commentary>, navFrom: String) {
        if (activity.isFinishing) return
        val names = contributors.map { it.authorDisplayName ?: it.authorUsername ?: it.userid }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(R.string.contributors)
            .setItems(names) { _, which -> confirmRemove(activity, target, contributors[which], names[which], navFrom) }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    private fun confirmRemove(activity: FlipboardActivity, target: String, contributor: Commentary, name: String, navFrom: String) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.remove_contributor_format, name))
            .setPositiveButton(R.string.remove) { _, _ ->
                FlipboardManager.instance.flapClient.client.removeContributor(target, contributor.userid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        val event = UsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, null)
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                        event.submit()
                        Toast.makeText(activity, activity.getString(R.string.contributor_removed_format, name), Toast.LENGTH_SHORT).show()
                    }
                    .doOnError { Toast.makeText(activity, R.string.generic_error, Toast.LENGTH_SHORT).show() }
                    .subscribe(DefaultObserver())
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }
}
