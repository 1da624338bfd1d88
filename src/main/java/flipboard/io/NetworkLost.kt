package flipboard.io

/** Sent by [NetworkManager.networkEvents] when the device has no network left. */
object NetworkLost
