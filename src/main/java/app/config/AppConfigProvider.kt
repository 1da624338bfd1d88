/*
 * Read-only build and device values, where versionString is the short form the server receives,
 * with "d" added for debug builds.
 */
package app.config

/**
 * Facts about the installed app and the device it runs on, fixed for the life of the process.
 */
interface AppConfigProvider {
    val appIdentifier: String
    val appVersionName: String
    val appVersionCode: Int
    val androidSdkInt: Int
    val deviceManufacturer: String
    val deviceModel: String
    val isDebug: Boolean
    val isFlipster: Boolean

    /**
     * Short version string sent to the server, e.g. "3.1.42" ("3.1.42d" for debug builds).
     */
    val versionString: String
}
