package feed

/**
 * Carries an item of the legacy feed model inside a newer item type; [wrapped] is the original.
 */
open class ItemWrapper<T>(val wrapped: T)
