/*
 * Posts each task straight to User.eventBus and keeps no state of its own; when and on which
 * thread subscribers see the task is up to the bus.
 */
package flipboard.service

/**
 * Queues the follow-up work of a change to the user's boards and magazines: each task is posted
 * on [User.eventBus], where the screens that show the user's boards pick it up.
 */
object AutoDigestManager {
    @JvmStatic
    fun enqueue(task: UserHolder) {
        User.eventBus.post(task)
    }
}
