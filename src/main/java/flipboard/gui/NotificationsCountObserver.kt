/*
 * Watches the user event bus for an activity and handles two event types. A SectionTopicTask runs
 * joinGroupMagazine with the task's section, root topic id and title. A UserScopedWorker reports
 * the unread notification count through the callback. The stream is bound to the activity with
 * bindTo and scheduled with applySchedulers before the handler runs on each event.
 */
package flipboard.gui

import util.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.joinGroupMagazine
import flipboard.service.FlipboardManager
import flipboard.service.SectionTopicTask
import flipboard.service.User2
import flipboard.service.UserHolder
import flipboard.service.UserScopedWorker
import util.applySchedulers

object NotificationsCountObserver {

    /**
     * Notifies when filtered events happen.
     */
    fun observeNotificationCount(activity: FlipboardActivity, onNotificationsCountChanged: (count: Int) -> Unit) {
        // The filter passes only these two types, so the handler never reaches its else branch
        // from this stream.
        User2.eventBus.events()
                .filter { it is SectionTopicTask || it is UserScopedWorker }
                .bindTo(activity)
                .applySchedulers()
                .doOnNext(NotificationEventHandler(activity, onNotificationsCountChanged))
                .subscribe()
    }

    private class NotificationEventHandler(
            private val activity: FlipboardActivity,
            val onNotificationsCountChanged: (Int) -> Unit
    ): (UserHolder) -> Unit {

        override fun invoke(userHolder: UserHolder) {
            handleEvent(userHolder)
        }

        private fun handleEvent(userHolder: UserHolder) {
            when (userHolder) {
                is SectionTopicTask -> joinGroupMagazine(
                        activity, userHolder.section, userHolder.rootTopicId, userHolder.title
                )
                is UserScopedWorker -> {
                    // The count is read fresh from the manager's current user, not taken from the
                    // event.
                    onNotificationsCountChanged(FlipboardManager.instance.user.unreadNotificationsCount)
                }
                else -> Unit
            }
        }
    }
}
