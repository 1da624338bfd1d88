package flipboard.widget

/**
 * The home screen widget in its medium (default) size: one story of the chosen section at a time
 * with its picture, headline and source, and arrows to page through the stories. It grows to the
 * large layout (with the list of sources) when resized. Declared with
 * res/xml/widget_medium_info.xml.
 */
class FlipboardWidgetMedium : SectionWidgetProvider()
