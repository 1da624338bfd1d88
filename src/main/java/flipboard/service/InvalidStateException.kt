package flipboard.service

/**
 * Thrown when the server refuses a change because of the state the user is in (for instance the
 * home carousel already holds the most favorites it can), as opposed to a failure.
 */
class InvalidStateException(message: String) : IllegalStateException(message)
