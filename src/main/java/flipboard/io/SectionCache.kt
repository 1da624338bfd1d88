/*
 * Clearing a section's cache only removes its items and sidebar files through SectionManager.
 */
package flipboard.io

import flipboard.service.Section

/**
 * The stored copy of a section's feed. When the server moves a section to another remote id, the
 * stored items of the old feed are dropped so they are not shown again on the next start.
 */
object SectionCache {
    /** Deletes the stored items and sidebar groups of [section]; its metadata stays. */
    @JvmStatic
    fun clear(section: Section) {
        SectionManager.deleteItems(section)
    }
}
