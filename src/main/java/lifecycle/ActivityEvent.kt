/*
 * Six constants with no data; ordinals follow the declared order, CREATE 0 to DESTROY 5.
 */
package lifecycle

/**
 * The lifecycle callbacks of an activity, in the order they normally happen. BaseActivity emits
 * one of these from each matching callback.
 */
enum class ActivityEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY
}
