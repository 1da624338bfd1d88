/*
 * Holds every service entry; the list starts empty.
 */
package flipboard.model

/**
 * The contents of services.json: every service the app knows.
 */
open class ConfigServices {
    var services: List<ConfigService> = emptyList()
}
