/*
 * Predicate that keeps only flip events whose type is FLIP_STARTED.
 */
package flipboard.gui.section

import flipboard.app.flipping.FlipEvents

internal object FlipStartedFilter : (FlipEvents.FlipEvent) -> Boolean {
    override fun invoke(event: FlipEvents.FlipEvent) = event.type == FlipEvents.FlipEventType.FLIP_STARTED
}
