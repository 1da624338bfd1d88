package app.config

/**
 * What the server is told about the screen: its size, the paging mode and the device key.
 */
interface DisplayRepository {
    /** Screen diagonal in inches, one decimal, e.g. "6.6". */
    val screenDiagonal: String

    /** "ngl" or "flipping". */
    val flipMode: String

    /** App mode, manufacturer, model and SDK level joined with '-'. */
    val deviceKey: String
}
