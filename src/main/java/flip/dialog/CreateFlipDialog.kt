/*
 * A dialog fragment on the graph's dialog base whose event bus arrives by injection.
 */
package flip.dialog

import events.EventBus

/**
 * The dialog that flips an item into a magazine. Its [eventBus] is set by the app's dependency
 * graph (app.config2.AppComponent).
 */
class CreateFlipDialog : core.GraphDialogFragment() {
    lateinit var eventBus: EventBus
}
