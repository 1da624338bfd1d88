package flipboard.model

/**
 * One ad size a DFP slot accepts, height first: DfpAdSize(250, 300) is the 300x250 rectangle.
 */
data class DfpAdSize(val height: Int, val width: Int)
