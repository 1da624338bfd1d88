package flipboard.gui.section

/** The page layouts, under the name the page adapters use. */
typealias SectionPageTemplates = SectionTemplates
