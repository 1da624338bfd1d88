package app.config

class AppConfig(
    override val appIdentifier: String,
    override val appVersionName: String,
    override val appVersionCode: Int,
    private val androidVersion: String,
    override val androidSdkInt: Int,
    override val deviceManufacturer: String,
    override val deviceModel: String,
    override val isDebug: Boolean,
    override val isFlipster: Boolean,
) : AppConfigProvider {

    // Version name up to the first space, then the version code; a trailing 'd' marks debug builds.
    override val versionString: String = buildString {
        // For version name "3.1 beta", code 42 and a debug build this yields "3.1.42d"; without
        // the space it would be "3.1 beta.42d".
        append(appVersionName.substringBefore(' '))
        append('.')
        append(appVersionCode)
        if (isDebug) append('d')
    }
}
