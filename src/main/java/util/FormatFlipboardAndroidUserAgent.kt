package util

/** The app's user agent, built on the web view's [defaultUserAgent]. */
fun formatFlipboardAndroidUserAgent(defaultUserAgent: String): String =
    UserAgentUtil.formatFlipboardAndroidUserAgent(defaultUserAgent)
