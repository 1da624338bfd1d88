package items

/** An item that opens its web page, in a custom tab when the user turned that on. */
interface CustomTabItem
