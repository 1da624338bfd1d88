/*
 * Holds one analytics event as an action, a category, a creation time and an ordered map of data
 * keyed by enum constant names. Instances are pooled: create takes an idle event from a pool of at
 * most 50 or builds a new one, and resets it; recycle clears events and returns them to the pool.
 * submit passes the event to the installed usageManager. While none is installed, it keeps the
 * event and its Firebase flag in a pending list capped at 500, which the usageManager setter
 * drains into the new manager. The pool and the pending list are each guarded by locking on
 * themselves, so events can be created and submitted from any thread.
 */
package flipboard.toolbox.usage

import java.util.ArrayDeque

/**
 * One usage (analytics) event: an [event_action] in an [event_category] with its [event_data]
 * keyed by [CommonEventData] names. Build it with [create], fill it with [set] and hand it over
 * with [submit]; the [UsageManager] installed in [usageManager] batches and uploads it, then
 * returns it to the pool through [recycle].
 */
class UsageEvent private constructor() {
    /**
     * Set only through reset, which create calls, so a pooled event is relabelled in place rather
     * than rebuilt.
     */
    var event_category: EventCategory? = null
        private set
    var event_action: EventAction? = null
        private set

    /** When the event was created, in milliseconds since the epoch. */
    var time: Long = 0L
        /**
         * The internal setter lets code in this module restamp the time; within this class only
         * reset sets it, to the clock at creation.
         */
        internal set

    /** The data keys and values, in the order they were first set. */
    val event_data: MutableMap<String, Any?> = LinkedHashMap()

    /**
     * Sets [key] to [value] (enum values are sent by name); a null value removes the key.
     * Returns this event for chaining.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // Null removes the key instead of storing null, so set never leaves a null value; set(url,
        // null) after set(url, "x") leaves no url entry.
        if (value == null) {
            event_data.remove(key.name)
        } else {
            // Enum values are stored as their names, so set(type, EventDataType.tooltip) stores
            // the string "tooltip" rather than the enum object.
            event_data[key.name] = if (value is Enum<*>) value.name else value
        }
        return this
    }

    /** The value set for [key], or null. */
    fun get(key: CommonEventData): Any? = event_data[key.name]

    /**
     * Hands the event to the usage manager for upload; with [alsoSendToFirebase] it is also sent
     * to the manager's analytics hook. Events submitted before a manager is installed wait (the
     * latest 500) and are passed on when it is.
     */
    @JvmOverloads
    fun submit(alsoSendToFirebase: Boolean = false) {
        // Read once into a local, so the null check and the call use the same manager even if
        // another thread changes usageManager in between.
        val manager = usageManager
        if (manager != null) {
            manager.submit(this, alsoSendToFirebase)
        } else {
            synchronized(pending) {
                // Bounded, so an app that never installs a manager doesn't grow without limit;
                // the oldest waiting event gives way.
                if (pending.size >= MAX_PENDING) pending.removeAt(0)
                // The Firebase flag is kept with the event so the setter can replay the submit
                // exactly as it was asked.
                pending.add(this to alsoSendToFirebase)
            }
        }
    }

    /**
     * Called only from create. Clearing event_data drops keys left from the event's previous use,
     * and time records the moment of creation, not of submission.
     */
    private fun reset(action: EventAction, category: EventCategory) {
        event_action = action
        event_category = category
        time = System.currentTimeMillis()
        event_data.clear()
    }

    override fun toString(): String = "UsageEvent($event_category/$event_action $event_data)"

    /** Keys of the event data. */
    enum class CommonEventData {
        /**
         * Keys are stored and read by constant name through set and get, so renaming a constant
         * changes the key in the uploaded data.
         */
        accept,
        ad_campaign,
        ad_group,
        ad_id,
        ad_type,
        display_style,
        filter,
        item_id,
        item_type,
        magazine_category,
        magazine_id,
        magazine_name,
        magazine_settings,
        magazine_type,
        method,
        nav_from,
        number_items,
        original_search_term,
        page_num,
        partner_id,
        promoted,
        refer_url,
        referring_section_id,
        search_term,
        /** How many top results a search answered with. */
        search_top_result_count,
        section_id,
        source,
        success,
        tap_count,
        target_id,
        time_spent,
        tracker_token,
        type,
        url,
        view_count
    }

    /** What the user or the app did. */
    enum class EventAction {
        accept_contributor_invite,
        activated,
        associate_board,
        click,
        comment,
        create,
        create_invite_link,
        display,
        display_error,
        display_item,
        edit,
        edit_home,
        enter,
        exit,
        favorite,
        flip,
        install_attribution,
        invite_contributor,
        join_group,
        leave_group,
        like,
        open_flipboard,
        open_helpshift_chat,
        receive_contributor_invite,
        reload,
        report,
        save_image,
        /** A search was run. */
        search,
        share,
        show_hidden_comment,
        show_less,
        social_card_view,
        subscribe,
        swipe,
        tap_action,
        tap_create,
        tap_edit,
        tap_fast_section_switcher,
        tap_item_overflow,
        tap_report,
        tap_show_less,
        tap_view_on_web,
        unfavorite,
        unlike,
        unsubscribe,
        viewed
    }

    /** The part of the app an event belongs to. */
    enum class EventCategory {
        alert,
        app,
        branch_firstlaunch,
        firstlaunch,
        general,
        item,
        magazine,
        push_message,
        search,
        section,
        social,
        toc,
        user_comm
    }

    /** Values of the type key. */
    enum class EventDataType {
        add_to_home,
        adjust_deep_link,
        branch_deep_link,
        category_selector,
        change_cover,
        clear_view_history,
        clear_view_history_confirmed,
        create_account,
        delete,
        dialog,
        direct_response,
        dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet,
        dynamic_home_feed_unhide,
        edit_privacy,
        edit_sources,
        edit_title_description,
        empty_token,
        home_tab,
        no_network,
        notification_clear,
        notification_content,
        notification_recent,
        notification_settings,
        notification_social,
        paywall_indicator,
        pin_widget_to_home,
        private_mag,
        public_mag,
        recommended_follow,
        remove_from_home,
        report_ad,
        reset_data_and_settings,
        tooltip,
        user_cancelled,
        user_cancelled_smartlock
    }

    /** Values of the method key: how an action was started. */
    enum class MethodEventData {
        anonymous_user,
        cover,
        existing_user,
        favorites_full,
        group_magazine_invite_accept,
        home_carousel,
        magazine_view,
        mute_profile,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }

    /** Values of the filter key. */
    enum class Filter {
        search_history
    }

    /** Why a pre-roll video ad was or was not shown. */
    enum class PrerollReason {
        dont_show_ad,
        duration_threshold,
        failed_to_create_tag,
        first_video,
        frequency_cap,
        incompatible_app_version,
        pre_roll_fetch_in_progress,
        show_ad
    }

    /** Values of the item_type key for educational prompts. */
    enum class ItemType {
        history_profile_tab_tooltip,
        history_tooltip,
        like_feedback_snackbar,
        toxic_warning_dialog
    }

    /** How playback of the next video was started. */
    enum class PlaybackStartMethodData {
        auto_next_countdown,
        auto_next_manual,
        manual_next,
        manual_previous
    }

    /** Values of the display_style key. */
    enum class DisplayStyle {
        snackbar
    }

    /** Values of the target_id key. */
    enum class TargetId {
        accept,
        briefing,
        email,
        flipboard,
        play_store,
        pull_down
    }

    /** Values of the method key for shares. */
    enum class EventDataMethod {
        with_caption,
        without_caption
    }

    /** The app that sends the events. */
    enum class ProductType {
        flipboard,
        briefing
    }

    companion object {
        /**
         * Caps how many idle events recycle keeps; any more are left to the garbage collector.
         */
        private const val MAX_POOL_SIZE = 50
        private const val MAX_PENDING = 500
        private val pool = ArrayDeque<UsageEvent>()
        /**
         * Each waiting event is paired with its alsoSendToFirebase flag, oldest first, so
         * removeAt(0) drops the oldest.
         */
        private val pending = ArrayList<Pair<UsageEvent, Boolean>>()

        /**
         * The manager that uploads submitted events. Installing one passes on the events that
         * were submitted before.
         */
        @JvmStatic
        var usageManager: UsageManager? = null
            set(value) {
                // Stored before draining, so events submitted from now on go straight to the new
                // manager instead of joining pending. Setting null makes later submissions wait
                // again.
                field = value
                if (value != null) {
                    // The list is copied and cleared under the lock and replayed outside it, so
                    // the manager's submit never runs while pending is locked; events arrive in
                    // their original order.
                    val waiting = synchronized(pending) { pending.toList().also { pending.clear() } }
                    waiting.forEach { (event, alsoSendToFirebase) -> value.submit(event, alsoSendToFirebase) }
                }
            }

        /** A fresh event for [action] in [category], taken from the pool when one is free. */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            // pollFirst returns null on an empty pool, so the first events, and any created while
            // all pooled ones are in use, are newly built.
            val event = synchronized(pool) { pool.pollFirst() } ?: UsageEvent()
            event.reset(action, category)
            return event
        }

        /** Returns sent events to the pool; they must not be used afterwards. */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    // Stops once the pool holds 50: with 48 pooled and 5 events passed, the first
                    // 2 are added and the other 3 are not kept.
                    if (pool.size >= MAX_POOL_SIZE) break
                    // Clearing now lets an idle pooled event release its data values; create's
                    // reset clears again before reuse.
                    event.event_data.clear()
                    pool.addLast(event)
                }
            }
        }
    }
}
