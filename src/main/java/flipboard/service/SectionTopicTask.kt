/*
 * Holds a user plus a section, its root topic id and an optional title.
 */
package flipboard.service

class SectionTopicTask
internal constructor(user: User, val section: Section,
	val rootTopicId: String, val title: String?) : UserHolder(user)
