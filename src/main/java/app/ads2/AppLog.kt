package app.ads2

/**
 * The app's named log channels, under the name several files import it by.
 */
typealias AppLog = util.Logger
