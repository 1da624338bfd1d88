package flipboard.model

/**
 * The first-launch part of the server config ("firstLaunch.json"): the sections a new user starts
 * with. Phones use [TopicPickerDefaultSections] when it is given; tablets use [DefaultSections].
 */
class ConfigFirstLaunch(
    @JvmField val DefaultSections: List<FirstRunSection>? = null,
    @JvmField val TopicPickerDefaultSections: List<FirstRunSection>? = null,
)
