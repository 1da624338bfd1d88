package flipboard.io

/** Sent by [NetworkManager.networkEvents] when the device gets a network. */
object NetworkAvailable
