package flipboard.service

/**
 * No copy of the file is available (not downloaded, none cached, none bundled); it should be
 * fetched again once possible.
 */
class UnavailableSource : RefetchableSource(true)
