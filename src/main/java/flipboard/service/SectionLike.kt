package flipboard.service

/**
 * Something stored under a local id in one of the user's collections, such as a section in the
 * "sections" table.
 */
interface SectionLike {
    /** The local (database) id. */
    val id: Int

    /** The name of the collection it is stored in. */
    val sectionKey: String
}
