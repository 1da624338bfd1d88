package res

/**
 * Display features that are switched on or off per screen; [extensions.isFlagEnabled] tells
 * whether one is on for an activity.
 */
enum class Flags {
    /** News is shown in the dark theme automatically, following the system's night mode. */
    DARK_NEWS_AUTOMATION
}
