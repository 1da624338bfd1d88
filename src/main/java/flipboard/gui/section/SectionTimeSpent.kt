/*
 * Immutable pair of a section id and the time spent in that section.
 */
package flipboard.gui.section

class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
