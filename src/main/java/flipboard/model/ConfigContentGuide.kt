package flipboard.model

/**
 * The content guide configuration (contentGuide.json): the editions and topics offered. Fields
 * are added as the screens that read them need them.
 */
class ConfigContentGuide {
    /** The groups of sections offered, one explore tab each; null or empty in an unusable guide. */
    var sections: List<ConfigFolder>? = null

    /** The editions the guide is offered in; empty in an unusable guide. */
    var editions: List<ConfigEdition> = emptyList()
}
