package com.flipboard.branch

import core.BaseApplication

/**
 * The app-wide [BranchHelper], as the dependency graph provides it: it keeps the last deep link in
 * the running application's storage.
 */
class BranchEnvironment : BranchHelper(BaseApplication.instance)
