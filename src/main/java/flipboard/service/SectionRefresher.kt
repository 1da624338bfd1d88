/*
 * Runs one refresh at a time per section, guarded by the section's in-progress flag. refresh sets
 * the flag, the server call runs on the io scheduler, and either callback clears the flag before
 * notifying observers. Because no observeOn is applied, those callbacks and notifications run on
 * an io thread. On success, the stream is filtered, the items are replaced, and the timestamps and
 * sync state are saved before END_UPDATE is announced.
 */
package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.schedulers.Schedulers
import util.Logger

/**
 * Fetches a section's feed from the server and puts the new items into the section. Sidebar items
 * of the feed go to the section's sidebar; the rest replace its items. Observers of the section
 * are told IN_PROGRESS, then END_UPDATE (true on success) or EXCEPTION and END_UPDATE false.
 */
object SectionRefresher {
    private val log: Logger = Logger.getOrCreate("sectionRefresh")

    /**
     * Starts a refresh of [section] unless one is already running; answers whether it started.
     * [wasAutoRefresh] tells a refresh the app started itself from one the user asked for, and
     * [isNgl] marks a special (NGL) feed; both are only logged, the request is the same.
     */
    @JvmStatic
    fun refresh(section: Section, wasAutoRefresh: Boolean, isNgl: Boolean): Boolean {
        // Returns false without making any request when a refresh is already running or the
        // section can't be refreshed.
        if (section.isInProgress() || !section.canRefresh()) {
            return false
        }
        // The flag is set before subscribing, so a second call made while the request is pending
        // returns false.
        section.setInProgress(true)
        log.debug("refresh %s (auto=%s, ngl=%s)", section.remoteId, wasAutoRefresh, isNgl)
        FlipboardManager.instance.flapClient.client
            .updateFeedFlushed(section.remoteId)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val items = ArrayList<FeedItem>()
                for (item in response.stream ?: emptyList()) {
                    if (item.isSidebar) {
                        section.applySidebarItem(item)
                    } else if (item.type != null && !item.isType("metadata")) {
                        items.add(item)
                    }
                }
                section.replaceItems(items)
                section.setIncomplete(false)
                section.lastUpdateTime = System.currentTimeMillis()
                section.markUpdated(true)
                section.saveAndSync()
                section.refreshTocItem()
                // The flag is cleared before END_UPDATE, so an observer reacting to that message
                // can start another refresh.
                section.setInProgress(false)
                section.notifyObservers(Section.SectionMessage.END_UPDATE, true)
            }, { error ->
                log.warn("refresh of %s failed: %s", section.remoteId, error)
                section.setInProgress(false)
                section.notifyObservers(Section.SectionMessage.EXCEPTION, error)
                section.notifyObservers(Section.SectionMessage.END_UPDATE, false)
            })
        // True means only that the request started; its outcome arrives through the observer
        // messages.
        return true
    }
}
