package flipboard.service

/**
 * The user the app runs for, as the code that names it User2 sees it: the same class as [User]
 * (FlipboardManager.user), so both names share one set of members.
 */
typealias User2 = User
