/*
 * Base activity for Branch deep-link entry points; it keeps getIntent pointing at the latest
 * delivered intent.
 */
package com.flipboard.branch

import android.content.Intent

/**
 * Base of the activities that receive Branch deep links. A link that arrives while the activity
 * is already open replaces its intent, so the Branch session reads the newest link. Like every
 * screen of the app, its view models come from the app's dependency graph.
 */
abstract class BaseBranchLaunchActivity : flipboard.activities.BaseActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would keep returning the launch intent rather than the newest
        // link.
        setIntent(intent)
    }
}
