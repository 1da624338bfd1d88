/*
 * Maps each FeedEmission from the section's MessageBus to the matching SectionItemEvent one for
 * one, dropping the two kinds that have no counterpart. Subscribers therefore see only start,
 * item, idle, end and error events.
 */
package flipboard.service

import app.events.MessageBus
import io.reactivex.Observable

/**
 * The feed events of a section ([Section.feedEvents]) seen as [Section.SectionItemEvent]s: the
 * middle marker and server messages are left out, every other emission keeps its load-more flag.
 */
class SectionItemEventBus(private val feedEvents: MessageBus<Section.FeedEmission>) {

    /**
     * flatMap with an empty or one-item Observable acts as a map plus a filter, skipping the
     * emissions that toItemEvent turns into null.
     */
    fun events(): Observable<Section.SectionItemEvent> =
        feedEvents.events().flatMap { emission ->
            val event = toItemEvent(emission)
            if (event == null) Observable.empty() else Observable.just(event)
        }

    /** Same stream as [events]. */
    fun asObservable(): Observable<Section.SectionItemEvent> = events()

    /**
     * The when has no else branch and covers every FeedEmission kind, so a new emission kind must
     * be given a mapping here before this compiles.
     */
    private fun toItemEvent(emission: Section.FeedEmission): Section.SectionItemEvent? = when (emission) {
        is Section.FeedEmission.FeedIdle -> Section.SectionItemEvent.FeedIdle(emission.isLoadMore)
        is Section.FeedEmission.FeedBeginning -> Section.SectionItemEvent.Started(emission.isLoadMore)
        is Section.FeedEmission.FeedItemEmission -> Section.SectionItemEvent.NewItem(emission.isLoadMore, emission.item)
        is Section.FeedEmission.FeedEnd -> Section.SectionItemEvent.Completed(emission.isLoadMore)
        is Section.FeedEmission.FeedError -> Section.SectionItemEvent.Error(emission.isLoadMore, emission.exception)
        is Section.FeedEmission.FeedMiddle, is Section.FeedEmission.FeedMessage -> null
    }
}
