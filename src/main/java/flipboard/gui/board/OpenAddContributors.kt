/*
 * Requests a shortened invite link on the IO scheduler. Then, on the main thread, it formats the
 * invite text with the link, opens a chooser for a plain-text send and logs an invite_contributor
 * event. Nothing happens on screen until the link arrives. Subscribing the DefaultObserver is what
 * starts the chain.
 */
package flipboard.gui.board

import android.content.Intent
import app.events.DefaultObserver
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import res.R
import usage.UsageTracker

/**
 * Lets the user invite contributors to the magazine [section]: an invite link is made for it
 * (carrying [rootTopicId] when the magazine has a root topic) and handed to the share sheet.
 */
fun openAddContributors(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) {
    // A missing title becomes an empty string, used both in the link request and in the message.
    val title = section.title ?: ""
    FlipboardManager.instance.flapClient
        .getShortenedUrl(activity, title, section.remoteId, section.getImageUrl(), true, rootTopicId)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { (shortUrl, _) ->
            val text = activity.getString(R.string.invite_contributors_message_format, title, shortUrl)
            // The chooser lets the user pick which app sends the invite text.
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.add_contributors_title)))
            // The event is logged after the chooser starts, once for each emitted link.
            val event = UsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.invite_contributor, section)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()
        }
        .subscribe(DefaultObserver())
}
