package app.ads2

/**
 * The stream handlers reach the native ad requests under this name; the requests themselves live
 * in [NativeAdHelper].
 */
typealias AdRequester = NativeAdHelper
