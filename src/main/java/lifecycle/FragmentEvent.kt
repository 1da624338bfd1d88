/*
 * Eight constants with no data; ordinals follow the declared order, ATTACH 0 to DETACH 7, with no
 * resume or pause events.
 */
package lifecycle

/**
 * The lifecycle callbacks of a fragment, in the order they normally happen. LifecycleFragment
 * emits one of these from each matching callback.
 */
enum class FragmentEvent {
    ATTACH,
    CREATE,
    CREATE_VIEW,
    START,
    STOP,
    DESTROY_VIEW,
    DESTROY,
    DETACH
}
