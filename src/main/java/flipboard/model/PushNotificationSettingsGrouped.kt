/*
 * Holds the config's grouped push settings and looks up one group's setting names by exact title.
 * The lookup takes the first group with that title, so any later duplicates are never read. Null
 * groups, no match, or a match whose settings are null all give null.
 */
package flipboard.model

/**
 * The push notification settings of the config, in groups such as
 * "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT" and "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL".
 */
class PushNotificationSettingsGrouped {
    var groups: List<Group>? = null

    /** One group: its title key and the names of the settings in it, in display order. */
    class Group {
        var groupTitle: String? = null
        var settings: List<String>? = null
    }

    /** The setting names of the group titled [groupTitle]; null when the config has no such group. */
    fun getSettingsForGroup(groupTitle: String): List<String>? =
        groups?.firstOrNull { it.groupTitle == groupTitle }?.settings
}
