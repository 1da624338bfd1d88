/*
 * Each extension property calls Section's member function of the same name on every read, so the
 * value is never cached. Inside each getter, the call with parentheses resolves to the member
 * function, not to the property itself, so there is no recursion.
 */
package flipboard.service

// Property forms of Section's kind checks, for callers that read them as properties
// (section.isMagazine) rather than calling the functions (section.isMagazine()).

val Section.isMagazine: Boolean get() = isMagazine()

val Section.isBoard: Boolean get() = isBoard()

val Section.isBundle: Boolean get() = isBundle()

val Section.isCommunity: Boolean get() = isCommunity()

val Section.isTopic: Boolean get() = isTopic()

val Section.isRootBoard: Boolean get() = isRootBoard()

val Section.isEdition: Boolean get() = isEdition()

val Section.isInProgress: Boolean get() = isInProgress()

val Section.isLoading: Boolean get() = isLoading()
