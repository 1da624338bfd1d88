package items

/** An item whose opening is recorded as item usage of its section. */
interface TrackableItem
