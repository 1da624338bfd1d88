package flipboard.gui.section

/**
 * The state of the four core action buttons of an item, under the name the core actions bar
 * uses: the same class as [ActionStates].
 */
typealias CoreActionStates = ActionStates
