package app.util

import app.core.CoreActionConfig

/**
 * [flags] for a PendingIntent with the mutability flag the running API level asks for.
 */
fun withFlags(flags: Int, mutable: Boolean): Int = CoreActionConfig.pendingIntentFlags(flags, mutable)
