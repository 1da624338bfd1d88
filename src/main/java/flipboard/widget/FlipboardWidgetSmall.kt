package flipboard.widget

/**
 * The home screen widget in its small size: one story of the chosen section at a time, headline
 * first, with arrows to page through the stories. Declared with res/xml/widget_small_info.xml.
 */
class FlipboardWidgetSmall : SectionWidgetProvider()
