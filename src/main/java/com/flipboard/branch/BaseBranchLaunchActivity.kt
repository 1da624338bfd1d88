package com.flipboard.branch

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the activities that receive Branch deep links. A link that arrives while the activity
 * is already open replaces its intent, so the Branch session reads the newest link.
 */
abstract class BaseBranchLaunchActivity : AppCompatActivity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}
