package app.ads2

/** The app's named log channels ([Logger]), under the name the request callbacks use. */
typealias AppLogger = Logger
